package com.zenmelin.driver

/**
 * Vendor PTT-key intent actions and the pure classification of PTT deliveries
 * (edge resolution, duplicate and name-only filtering).
 */
object PttKeys {

    /** Vendor "PTT pressed" intent actions. */
    val DOWN = listOf(
        "android.intent.action.PTT.down",
        "android.intent.action.ptt.down",
        "android.intent.action.ptt2.down",
        "com.ainemo.intent.action.PTT.down", "com.einnova.pttkeyevent.down",
        "com.kodiak.intent.action.PTT.down", "com.kyocera.intent.action.PTT.down",
        "com.ruggear.intent.action.PTT.down", "com.sonim.intent.action.PTT_KEY_DOWN",
        "com.symbol.ptt.keydown", "com.symbol.wfc.ptt_pressed", "com.zello.ptt.down",
    )
    /** Vendor "PTT released" intent actions. */
    val UP = listOf(
        "android.intent.action.PTT.up",
        "android.intent.action.ptt.up",
        "android.intent.action.ptt2.up",
        "com.ainemo.intent.action.PTT.up", "com.einnova.pttkeyevent.up",
        "com.kodiak.intent.action.PTT.up", "com.kyocera.intent.action.PTT.up",
        "com.ruggear.intent.action.PTT.up", "com.sonim.intent.action.PTT_KEY_UP",
        "com.symbol.ptt.keyup", "com.symbol.wfc.ptt_released", "com.zello.ptt.up",
    )
    /** The plain undirected PTT action; its direction comes from extras or a KeyEvent. */
    const val TOGGLE = "android.intent.action.PTT"

    /** Every action the receiver answers. */
    val ALL: List<String> = DOWN + UP + TOGGLE

    /** Window in which a name-only delivery after an authoritative one counts as its echo. */
    const val PAIR_WINDOW_MS = 150L

    /** Explicit = the action itself names the direction (DOWN or UP family). */
    fun isExplicit(action: String?): Boolean = action != null && (action in DOWN || action in UP)

    /**
     * Keys are tried in this order; the first one with a recognisable value wins, and unrecognised
     * values fall through to the next key.
     */
    private val STATE_EXTRAS = listOf("state", "ptt_state", "down", "pressed", "keydown")

    /** Stated direction from the first state extra that carries a recognisable value, or null. */
    fun stateExtra(get: (String) -> Any?): Boolean? {
        for (key in STATE_EXTRAS) {
            // Any non-zero Int counts as pressed. Strings match case-insensitively. Other types,
            // such as Long, are skipped.
            when (val raw = get(key)) {
                is Boolean -> return raw
                is Int -> return raw != 0
                is String -> when (raw.lowercase()) {
                    in setOf("1", "true", "down", "pressed") -> return true
                    in setOf("0", "false", "up", "released") -> return false
                }
            }
        }
        // No key gave a recognisable value, so the direction is left unknown.
        return null
    }

    /** One-line diagnostic description of a hardware KeyEvent. */
    fun describeKeyEvent(
        action: Int,
        keyCode: Int,
        scanCode: Int,
        repeat: Int,
        downTime: Long,
        eventTime: Long,
        flags: Int,
    ): String {
        val a = when (action) {
            // 0, 1 and 2 are the values of KeyEvent.ACTION_DOWN, ACTION_UP and ACTION_MULTIPLE.
            0 -> "DOWN"; 1 -> "UP"; 2 -> "MULTIPLE"; else -> "A$action"
        }
        return "key=$a code=$keyCode scan=$scanCode rep=$repeat down=$downTime ev=$eventTime flags=0x${Integer.toHexString(flags)}"
    }

    /**
     * Resolves the edge of a PTT delivery.
     *
     * Rules: unknown action -> null; a KeyEvent action decides (0 -> DOWN, 1 -> UP, other -> null);
     * TOGGLE + keycode extra 1 -> DOWN, 3 -> UP, otherwise the stated extra or null;
     * DOWN family -> DOWN; UP family -> UP.
     */
    fun resolveEdge(
        action: String?, keyEventAction: Int?, keycodeExtra: Int?, extraState: Boolean?,
    ): Edge? = when {
        action != null && action in ALL -> when {
            // A KeyEvent action overrides the action name. For example, a DOWN-family action
            // carrying KeyEvent action 1 resolves to UP.
            keyEventAction != null -> when (keyEventAction) { 0 -> Edge.DOWN; 1 -> Edge.UP; else -> null }
            // The keycode extra is checked before the stated extra, so keycode 1 gives DOWN even
            // when the state extra says released.
            action == TOGGLE -> when (keycodeExtra) {
                1 -> Edge.DOWN
                3 -> Edge.UP
                else -> extraState?.let { if (it) Edge.DOWN else Edge.UP }
            }
            // TOGGLE is handled above, so the fallback below covers only the UP family.
            action in DOWN -> Edge.DOWN
            else -> Edge.UP
        }
        else -> null
    }

    /** Outcome of delivery filtering; every non-ACT case is a no-op. */
    enum class Verdict { ACT, DUPLICATE, ECHO, NAME_ONLY_IGNORED }

    /**
     * Name-only contract: non-name-only deliveries are acted on; name-only ones are ignored once an
     * authoritative delivery has been seen, counted as an echo within [pairWindowMs] of the last
     * authoritative one, and acted on otherwise.
     */
    fun nameOnlyVerdict(
        nameOnly: Boolean,
        sawAuthoritative: Boolean,
        msSinceAuthoritative: Long,
        pairWindowMs: Long = PAIR_WINDOW_MS,
    ): Verdict = when {
        !nameOnly -> Verdict.ACT
        // This is checked before the window, so ECHO arises only while no authoritative delivery
        // has been seen.
        sawAuthoritative -> Verdict.NAME_ONLY_IGNORED
        msSinceAuthoritative <= pairWindowMs -> Verdict.ECHO
        else -> Verdict.ACT
    }

    /**
     * Stateful filter: drops identical repeated deliveries (by [PttKeys.keyEventIdentity]) and
     * applies [PttKeys.nameOnlyVerdict] to the rest.
     */
    class EdgeFilter(sawAuthoritative: Boolean = false, private val pairWindowMs: Long = PAIR_WINDOW_MS) {
        /**
         * decide() only ever sets this to true; nothing here resets it.
         */
        var sawAuthoritative = sawAuthoritative; private set
        private var lastIdentity: String? = null
        // Far in the past, but without overflowing when subtracted from a timestamp.
        private var lastAuthoritativeAt: Long = Long.MIN_VALUE / 2

        /**
         * Returns [Verdict.ACT] for a genuine edge, a non-ACT [Verdict] for a no-op.
         *  - [identity] a stable per-delivery key, or null to skip duplicate detection.
         *  - [authoritative] the delivery's direction is proven.
         *  - [nameOnly] the delivery names a PTT action without a proven direction.
         *  - [nowMs] current time in ms.
         */
        fun decide(authoritative: Boolean, nameOnly: Boolean, identity: String?, nowMs: Long): Verdict {
            if (identity != null) {
                // Only the last identity is kept, so only back-to-back repeats are caught; A, B, A
                // acts on the second A. A duplicate returns before the authoritative bookkeeping,
                // so it never refreshes the timestamp.
                if (identity == lastIdentity) return Verdict.DUPLICATE
                lastIdentity = identity
            }
            if (authoritative) {
                // The echo window is measured from the most recent authoritative delivery that was
                // acted on.
                lastAuthoritativeAt = nowMs
                sawAuthoritative = true
                return Verdict.ACT
            }
            // With the initial timestamp and nowMs = 1000, the gap is about 4.6e18 ms, far beyond
            // the window, so the delivery is acted on.
            return nameOnlyVerdict(nameOnly, sawAuthoritative, nowMs - lastAuthoritativeAt, pairWindowMs)
        }
    }

    /** Per-delivery identity built from the KeyEvent's timestamps and descriptor. */
    fun keyEventIdentity(
        downTime: Long, eventTime: Long, action: Int, keyCode: Int,
        repeat: Int, scanCode: Int, flags: Int,
    ): String = "$downTime:$eventTime:$action:$keyCode:$repeat:$scanCode:$flags"

    /** Sorted extra key names rendered as `[a,b,c]`; values are never included. Empty or null -> `[]`. */
    fun describeExtras(keys: Collection<String>?): String =
        if (keys.isNullOrEmpty()) "[]" else keys.sorted().joinToString(separator = ",", prefix = "[", postfix = "]")

    /** Resolved button edge from [resolveEdge]; null there means no-op. */
    enum class Edge { DOWN, UP }
}
