package com.zenmelin.driver

import android.content.Intent

/**
 * Looks up a value in the intent's extras; null when there are no extras.
 */
internal class PttStateLookup(private val intent: Intent) : (String) -> Any? {
	/**
	 * Null also comes back when extras exist but lack the key.
	 */
	override fun invoke(key: String) = intent.extras?.get(key)
}
