package com.zenmelin.driver

/**
 * Floor rules of the relay. The voice:engine push names the floor: "single" (v3) lets one
 * talker hold it; anything else, or no field, is multi (v2).
 */
object FloorMode {
    fun isSingle(floor: String?): Boolean = when (floor?.trim()?.lowercase()) {
        "single", "v3" -> true
        else -> false
    }

    /** Only in single-floor mode does an office burst take the floor from our own live press. */
    fun officeCutsUs(singleFloor: Boolean, talking: Boolean, isOffice: Boolean?): Boolean =
        singleFloor && talking && isOffice == true
}
