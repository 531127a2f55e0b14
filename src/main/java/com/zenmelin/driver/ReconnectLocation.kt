/*
 * Asks the running LocationService to reconnect, and does nothing when there is no instance.
 */
package com.zenmelin.driver

object ReconnectLocation : () -> Unit {
    override fun invoke() {
        LocationService.getInstance()?.reconnect()
    }
}
