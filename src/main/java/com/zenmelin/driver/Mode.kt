package com.zenmelin.driver

/**
 * App navigation modes.
 */
enum class Mode {
    /**
     * parse falls back to TAXI for null, blank or unknown input, so renaming an entry makes old
     * names parse as TAXI.
     */
    TAXI,
    TRACKING,
    JOBS;

    companion object {
        /** Case-insensitive, trimmed match on the name; null or unknown gives TAXI. */
        fun parse(s: String?): Mode =
            entries.firstOrNull { it.name.equals(s?.trim(), ignoreCase = true) } ?: TAXI
    }
}
