package com.zenmelin.driver

/**
 * Pencere-tabanlı replay koruması (64 pozisyon). Saf iş mantığı —
 * uygulama bağlamı yok, birim test edilebilir.
 *
 * En yenisinin 64 gerisine kadar geç gelen sayaçları kabul eder; daha
 * gerisi reddedilir. Her pozisyon yalnız BİR KEZ kabul edilir → replay düşer.
 */
class ReplayWindow {
    private var bitmap: Long = 0L
    var highest: Long = 0L
        private set

    /** ctr >= 1 gelmeli; 0 ve altı reddedilir. */
    @Synchronized
    fun accept(ctr: Long): Boolean {
        if (ctr <= 0) return false
        if (ctr > highest) {
            val shift = ctr - highest
            // Kotlin masks Long shift counts to 6 bits, so a jump of 64 or more resets the window
            // to just the new top bit.
            bitmap = if (shift >= 64) 1L else (bitmap shl shift.toInt()) or 1L
            highest = ctr
            return true
        }
        // Bit n stands for highest - n: with highest 10, ctr 7 uses bit 3.
        val offset = highest - ctr
        if (offset >= 64) return false
        val flag = 1L shl offset.toInt()
        if (bitmap and flag != 0L) return false
        bitmap = bitmap or flag
        return true
    }
}
