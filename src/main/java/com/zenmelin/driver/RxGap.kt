package com.zenmelin.driver

/**
 * RX oynatma boşluğu kararı — saf, test edilebilir.
 */
object RxGap {
    /** Oynarken kuyruk boşsa bu kadar çerçevesizlikten sonra yeniden tamponla. */
    const val REBUFFER_GAP_MS = 500L
    /** Son çerçeveden bu kadar sonra oturumu kapat. */
    const val SAFETY_GAP_MS = 7000L
    /** Hiç çerçeve gelmezse bu kadar sonra oturumu kapat. */
    const val NO_FIRST_FRAME_MS = 3000L

    enum class Action { NONE, REBUFFER, CLOSE_NO_FIRST, CLOSE_SAFETY }

    fun decide(
        receivedAny: Boolean,
        sinceBeginMs: Long,
        sinceLastFrameMs: Long,
        playing: Boolean,
        queued: Int,
    ): Action = when {
        // Until the first frame arrives, only the time since start matters. The limits are strict,
        // so exactly 3000 ms still waits.
        !receivedAny ->
            if (sinceBeginMs > NO_FIRST_FRAME_MS)
                Action.CLOSE_NO_FIRST
            else Action.NONE
        // This is checked before rebuffering, so a gap over 7000 ms closes the session instead of
        // rebuffering.
        sinceLastFrameMs > SAFETY_GAP_MS -> Action.CLOSE_SAFETY
        playing && queued == 0 && sinceLastFrameMs > REBUFFER_GAP_MS ->
            Action.REBUFFER
        else -> Action.NONE
    }
}
