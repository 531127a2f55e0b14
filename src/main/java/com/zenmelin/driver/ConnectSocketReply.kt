package com.zenmelin.driver

import io.socket.client.Ack

import org.json.JSONObject

/**
 * Answers a socket acknowledgement: `{"ok": true}` when [reason] is null,
 * otherwise `{"ok": false, "reason": reason}`.
 */
internal class ConnectSocketReply(private val ack: Ack?) : (String?) -> Unit {
	override fun invoke(reason: String?) {
		// A null ack sends nothing. An empty reason is still non-null, so it reports ok false.
		ack?.call(
			if (reason == null) JSONObject().put("ok", true)
			else JSONObject().put("ok", false).put("reason", reason),
		)
	}
}
