/*
 * When any network becomes available, records a breadcrumb and signals the wake channel via
 * trySend, which never suspends.
 */
package com.zenmelin.driver

import android.net.ConnectivityManager
import android.net.Network

internal class VoiceNetworkCallback : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    Telemetry.crumb("voice", "network available")
    VoiceManager.wake.trySend(Unit)
  }
}
