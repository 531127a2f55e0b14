package com.zenmelin.driver

/**
 * Formats the age of a timestamp relative to [now] in whole seconds, or "-" when unset.
 */
internal class RecordStateAge(private val now: Long) : (Long) -> String {
	/**
	 * 0 means unset. Example: now 12500, ts 10000 gives "2s", truncated.
	 */
	override fun invoke(ts: Long): String = if (ts == 0L) "-" else "${(now - ts) / 1000}s"
}
