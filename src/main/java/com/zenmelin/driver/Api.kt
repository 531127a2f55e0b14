package com.zenmelin.driver

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The dispatch backend's REST calls. All of them block: call them off the main thread. */
object Api {
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    enum class Kind { UNREACHABLE, BAD_CREDENTIALS, SERVER, NOT_ENABLED, RATE_LIMITED }

    /** [code] is the HTTP status, or for RATE_LIMITED the seconds to wait (0 when not given). */
    class LoginException(val kind: Kind, val code: Int = 0) : Exception("$kind ($code)")

    class VoiceException(val kind: Kind, status: Int = 0) :
        Exception(if (status > 0) "$kind ($status)" else kind.name)

    data class LoginResult(
        val token: String, val name: String, val companyName: String, val mode: String,
        val features: List<String>, val voiceEngine: String,
    )

    data class VoiceTokens(val url: String, val allToken: String, val officeIds: List<String>)

    private class Reply(val status: Int, val body: String, val retryAfter: String?) {
        val ok get() = status in 200..299
    }

    fun login(base: String, company: String, username: String, password: String): LoginResult {
        val body = JSONObject().put("companyCode", company).put("username", username).put("password", password)
        val r = try {
            post(base, "/api/driver/login", null, body)
        } catch (e: IOException) {
            throw LoginException(Kind.UNREACHABLE)
        }
        when {
            r.status == 401 -> throw LoginException(Kind.BAD_CREDENTIALS, 401)
            r.status == 403 -> throw LoginException(Kind.NOT_ENABLED, 403)
            r.status == 429 -> throw LoginException(Kind.RATE_LIMITED,
                r.retryAfter?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
            !r.ok -> throw LoginException(Kind.SERVER, r.status)
        }
        return try {
            val j = JSONObject(r.body)
            LoginResult(
                token = j.text("token")?.takeIf { it.isNotEmpty() } ?: throw JSONException("no token"),
                name = j.text("name").orEmpty(),
                companyName = j.text("companyName").orEmpty(),
                mode = j.text("mode").orEmpty(),
                features = j.optJSONArray("features").strings(),
                voiceEngine = j.text("voiceEngine") ?: "livekit",
            )
        } catch (e: JSONException) {
            throw LoginException(Kind.SERVER, r.status)
        }
    }

    /** [fresh] asks the server to evict the previous voice session before issuing new tokens. */
    fun voiceToken(base: String, token: String, fresh: Boolean): VoiceTokens {
        val r = try {
            post(base, "/api/driver/voice-token", token, JSONObject().put("fresh", fresh))
        } catch (e: IOException) {
            throw VoiceException(Kind.UNREACHABLE)
        }
        when {
            r.status == 401 -> throw VoiceException(Kind.BAD_CREDENTIALS, 401)
            r.status == 403 -> throw VoiceException(Kind.NOT_ENABLED, 403)
            !r.ok -> throw VoiceException(Kind.SERVER, r.status)
        }
        return try {
            val j = JSONObject(r.body)
            val url = j.text("url")?.takeIf { it.isNotEmpty() } ?: throw JSONException("no url")
            val all = j.text("token")?.takeIf { it.isNotEmpty() } ?: throw JSONException("no token")
            VoiceTokens(url, all, j.optJSONArray("officeIds").strings())
        } catch (e: JSONException) {
            throw VoiceException(Kind.SERVER, r.status)
        }
    }

    /** True only when the office acknowledged the alert; any failure is false, never a throw. */
    fun sos(base: String, token: String, lat: Double?, lng: Double?): Boolean = try {
        // put(key, null) would drop the key; the server expects explicit nulls without a fix.
        val body = JSONObject().put("lat", lat ?: JSONObject.NULL).put("lng", lng ?: JSONObject.NULL)
        post(base, "/api/driver/sos", token, body).ok
    } catch (e: Exception) {
        false
    }

    /** Throws IOException only when no HTTP status was received. */
    private fun post(base: String, path: String, token: String?, body: JSONObject): Reply {
        val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            // No streaming mode: with it the JVM's connection turns a 401 into an IOException.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // A body that breaks off after the status reads as empty and so fails to parse.
            val text = if (status in 200..299) {
                try { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (e: IOException) { "" }
            } else ""
            return Reply(status, text, conn.getHeaderField("Retry-After"))
        } finally {
            conn.disconnect()
        }
    }

    // isNull is also true for a missing key; optString alone would turn a JSON null into "null".
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { i -> if (isNull(i)) null else optString(i) }
}
