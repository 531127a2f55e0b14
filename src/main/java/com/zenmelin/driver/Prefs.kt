package com.zenmelin.driver

import android.content.Context
import android.content.SharedPreferences

/**
 * App preferences. The stored voice engine is only a persisted fallback value.
 */
object Prefs {
    private const val FILE = "zenmelin"

    // The single fixed production base. A saved legacy host is coerced to it in baseUrl.
    const val PROD_BASE_URL = "https://api.zenmelin.example"
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(
        c: Context, baseUrl: String, token: String, name: String, companyName: String,
        mode: String, features: List<String> = emptyList(), username: String = "",
        voiceEngine: String = "livekit",
    ) {
        // Mode is stored as its parsed name, and any engine other than "relay" is stored as
        // "livekit". Features become a set, so duplicates collapse and order is lost. An empty
        // username leaves the previously saved one in place. The inner apply is Kotlin's scope
        // function; the final apply() writes asynchronously.
        sp(c).edit()
            .putString("baseUrl", baseUrl).putString("token", token)
            .putString("name", name).putString("companyName", companyName)
            .putString("mode", Mode.parse(mode).name)
            .putStringSet("features", features.toSet())
            .putString("voiceEngine", if (voiceEngine == "relay") "relay" else "livekit")
            .apply { if (username.isNotEmpty()) putString("username", username) }
            .apply()
    }

    /** Persisted voice-engine fallback ("livekit" | "relay"). */
    fun voiceEngine(c: Context): String =
        if (sp(c).getString("voiceEngine", "livekit") == "relay") "relay" else "livekit"
    fun setVoiceEngine(c: Context, engine: String) {
        // Same normalisation as save: anything but "relay" becomes "livekit".
        sp(c).edit().putString("voiceEngine", if (engine == "relay") "relay" else "livekit").apply()
    }

    /** Feature list saved at login. */
    fun features(c: Context): Set<String> = sp(c).getStringSet("features", emptySet()) ?: emptySet()
    fun hasFeature(c: Context, key: String): Boolean = features(c).contains(key)

    /** The stored base URL; a saved legacy host is replaced by [PROD_BASE_URL]. */
    fun baseUrl(c: Context): String =
        sp(c).getString("baseUrl", "").orEmpty()
            .let { if (it.contains("legacy-fleet.example")) PROD_BASE_URL else it }

    /** Persist the (possibly refreshed) bearer token. */
    fun setToken(c: Context, token: String) {
        // Only the token changes; the other login fields keep their saved values.
        sp(c).edit().putString("token", token).apply()
    }

    /** Login identifier; only stored when non-empty. */
    fun username(c: Context) = sp(c).getString("username", "") ?: ""
    fun token(c: Context) = sp(c).getString("token", "") ?: ""
    fun name(c: Context) = sp(c).getString("name", "") ?: ""
    fun companyName(c: Context) = sp(c).getString("companyName", "") ?: ""
    /**
     * An explicit override wins over the login mode. Mode.parse receives null when neither was
     * ever saved.
     */
    fun mode(c: Context): Mode =
        Mode.parse(sp(c).getString("modeOverride", null) ?: sp(c).getString("mode", null))

    /** Stores an explicit mode override; null removes it. */
    fun setModeOverride(c: Context, mode: Mode?) {
        // Scope function on the editor; the trailing apply() persists the change.
        sp(c).edit().apply {
            if (mode == null) remove("modeOverride") else putString("modeOverride", mode.name)
        }.apply()
    }

    /**
     * Login state rests only on a non-empty token, which logout removes.
     */
    fun isLoggedIn(c: Context) = token(c).isNotEmpty()

    /** Current availability status. */
    fun setStatus(c: Context, status: Int) {
        sp(c).edit().putInt("status", status).apply()
    }

    /**
     * 0 when no status was ever stored.
     */
    fun status(c: Context): Int = sp(c).getInt("status", 0)

    // ---- PTT key-event gate flags (persisted) ---------------------------------------------
    fun pttExplicit(c: Context) = sp(c).getBoolean("pttExplicit", false)
    fun setPttExplicit(c: Context, v: Boolean) = sp(c).edit().putBoolean("pttExplicit", v).apply()
    fun pttAuthoritative(c: Context) = sp(c).getBoolean("pttAuthoritative", false)
    fun setPttAuthoritative(c: Context, v: Boolean) = sp(c).edit().putBoolean("pttAuthoritative", v).apply()

    /** Power-saving mode flag. Off by default. */
    fun lowPower(c: Context) = sp(c).getBoolean("lowPower", false)
    fun setLowPower(c: Context, v: Boolean) = sp(c).edit().putBoolean("lowPower", v).apply()

    /** The floating mic button. On by default. */
    fun floatingMic(c: Context) = sp(c).getBoolean("floatingMic", true)
    fun setFloatingMic(c: Context, v: Boolean) = sp(c).edit().putBoolean("floatingMic", v).apply()

    /** Floating circular PTT button. Off by default. */
    fun floatingCircle(c: Context) = sp(c).getBoolean("floatingCircle", false)
    fun setFloatingCircle(c: Context, v: Boolean) = sp(c).edit().putBoolean("floatingCircle", v).apply()

    /** Last dragged floating button position (x, y); defaults to (24, 320). */
    fun floatingPos(c: Context): Pair<Int, Int> =
        sp(c).getInt("floatingX", 24) to sp(c).getInt("floatingY", 320)
    /**
     * Both coordinates go in one edit so they are persisted together.
     */
    fun setFloatingPos(c: Context, x: Int, y: Int) =
        sp(c).edit().putInt("floatingX", x).putInt("floatingY", y).apply()

    /** One-time flag: the battery question was already asked. */
    fun batteryAsked(c: Context) = sp(c).getBoolean("batteryAsked", false)
    fun setBatteryAsked(c: Context, v: Boolean) = sp(c).edit().putBoolean("batteryAsked", v).apply()

    /** Host and company code of the last login; kept across logout. */
    fun setLastLogin(c: Context, baseUrl: String, companyCode: String) =
        sp(c).edit().putString("lastBaseUrl", baseUrl)
            .putString("lastCompanyCode", companyCode).apply()
    fun lastBaseUrl(c: Context) = sp(c).getString("lastBaseUrl", "") ?: ""
    fun lastCompanyCode(c: Context) = sp(c).getString("lastCompanyCode", "") ?: ""

    // ---- Appearance (font size and theme — kept across logout) ------------------------------
    /** UI font multiplier; 1.0 = default. */
    fun fontScale(c: Context) = sp(c).getFloat("fontScale", 1.0f)
    fun setFontScale(c: Context, f: Float) = sp(c).edit().putFloat("fontScale", f).apply()
    /** Theme name; "auto" by default. */
    fun theme(c: Context) = sp(c).getString("theme", "auto") ?: "auto"
    fun setTheme(c: Context, t: String) = sp(c).edit().putString("theme", t).apply()

    /** Keycode bound to an action (e.g. "ptt", "sos"); null when unset. */
    fun setKeyAssignment(c: Context, action: String, keyCode: Int) =
        sp(c).edit().putInt("key_$action", keyCode).apply()
    /**
     * -1 is the "unset" marker, so a stored -1 reads back as null.
     */
    fun keyAssignment(c: Context, action: String): Int? =
        sp(c).getInt("key_$action", -1).takeIf { it != -1 }
    fun clearKeyAssignment(c: Context, action: String) =
        sp(c).edit().remove("key_$action").apply()

    /** Voice encoder complexity; default 5. */
    fun encoderComplexity(c: Context) = sp(c).getInt("encComplexity", 5)
    fun setEncoderComplexity(c: Context, v: Int) = sp(c).edit().putInt("encComplexity", v).apply()

    /**
     * The outbox is cleared before the preferences, so the account's queued items are gone even if
     * the preference write is lost.
     */
    fun logout(c: Context) {
        // Queued outbox items belong to this account; drop them.
        OutboxStore.forContext(c).clear()
        // Preserve device-level settings: last login, font size, theme, key assignments, encoder complexity
        val lastBaseUrl = lastBaseUrl(c)
        val lastCompanyCode = lastCompanyCode(c)
        val fontScale = fontScale(c)
        val theme = theme(c)
        val pttKey = keyAssignment(c, "ptt")
        val sosKey = keyAssignment(c, "sos")
        val encComplexity = encoderComplexity(c)

        // Editor.clear() is applied before the puts on commit, whatever the call order, so the
        // values restored here survive the wipe.
        sp(c).edit().clear()
            .putString("lastBaseUrl", lastBaseUrl)
            .putString("lastCompanyCode", lastCompanyCode)
            .putFloat("fontScale", fontScale)
            .putString("theme", theme)
            .apply {
                // Only the "ptt" and "sos" assignments are kept; other key_ actions are dropped.
                // An unset one stays absent instead of being written as -1.
                if (pttKey != null) putInt("key_ptt", pttKey)
                if (sosKey != null) putInt("key_sos", sosKey)
                putInt("encComplexity", encComplexity)
            }
            .apply()
    }
}
