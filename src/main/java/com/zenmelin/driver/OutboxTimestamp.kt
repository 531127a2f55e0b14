package com.zenmelin.driver

import org.json.JSONObject

/**
 * Reads the `ts` timestamp of an outbox entry.
 */
internal object OutboxTimestamp : (JSONObject) -> Long {
	/**
	 * getLong throws JSONException if ts is absent or not a number.
	 */
	override fun invoke(obj: JSONObject) = obj.getLong("ts")
}
