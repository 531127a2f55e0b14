/*
 * On any broadcast, logs the device model, SDK level and ABIs, then runs the encoder bench at
 * complexity 0 and 5, logging each summary and then "done".
 */
package com.zenmelin.driver.voicelab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class EncodeBenchReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    Log.i(
      EncodeBench.TAG,
      "device=${Build.MODEL} sdk=${Build.VERSION.SDK_INT} abi=${Build.SUPPORTED_ABIS.joinToString("/")}",
    )
    // Both benches run synchronously inside onReceive, one after the other.
    listOf(EncodeBench.bench(0), EncodeBench.bench(5)).forEach { line ->
      Log.i(EncodeBench.TAG, line)
    }
    Log.i(EncodeBench.TAG, "done")
  }
}
