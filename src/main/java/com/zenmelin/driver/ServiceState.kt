package com.zenmelin.driver

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Servis durumu paylaşımı.
 */
object ServiceState {
    val connected = MutableStateFlow(false)
    val queued = MutableStateFlow(0)

    val lastSpeed = MutableStateFlow(0)
    val lastUpdate = MutableStateFlow(0L)
    /** GPS'in son fix zamanı. */
    val lastFixAt = MutableStateFlow(0L)
    /** Sunucunun son ack zamanı. */
    val lastAckAt = MutableStateFlow(0L)
    val gpsFrozen = MutableStateFlow(false)
    val lastError = MutableStateFlow<String?>(null)
    /** Sistem konum hizmetleri anahtarı; varsayılan true. */
    val locationServicesOn = MutableStateFlow(true)
    /**
     * StateFlow drops a value equal to the current one, so setting the same action string twice
     * emits only once.
     */
    val pttAction = MutableStateFlow<String?>(null)
    val wakeLockHeld = MutableStateFlow(false)
    /** Aktif GPS aralığı (ms). */
    val gpsRateMs = MutableStateFlow(0L)
    val motionWakeAvailable = MutableStateFlow(false)
    val officeAction = MutableStateFlow<String?>(null)
}
