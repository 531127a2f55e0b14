package com.zenmelin.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Vendor PTT-key broadcasts ([PttKeys.ALL]), registered by LocationService while it runs. Each
 * delivery resolves to an edge, passes the shared [PttKeys.EdgeFilter] and becomes talk-to-all.
 */
class PttReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val lookup = PttStateLookup(intent)
        val key = lookup(Intent.EXTRA_KEY_EVENT) as? KeyEvent
        val edge = PttKeys.resolveEdge(action, key?.action, lookup("keycode") as? Int, PttKeys.stateExtra(lookup))
        val explicit = PttKeys.isExplicit(action)
        if (explicit && !Prefs.pttExplicit(context)) Prefs.setPttExplicit(context, true)
        val verdict = if (edge == null) null else {
            val f = filter(context)
            val saw = f.sawAuthoritative
            // Only a KeyEvent proves the direction; an explicit action without one rests on its name.
            val v = f.decide(
                authoritative = key != null, nameOnly = explicit && key == null,
                identity = key?.let { PttKeys.keyEventIdentity(it.downTime, it.eventTime, it.action, it.keyCode, it.repeatCount, it.scanCode, it.flags) },
                nowMs = SystemClock.elapsedRealtime(),
            )
            // The filter only ever turns this on; keep it across restarts.
            if (f.sawAuthoritative && !saw) Prefs.setPttAuthoritative(context, true)
            v
        }
        val extras = PttKeys.describeExtras(intent.extras?.keySet())
        val keyText = key?.let { PttKeys.describeKeyEvent(it.action, it.keyCode, it.scanCode, it.repeatCount, it.downTime, it.eventTime, it.flags) }
        val seen = "$action -> ${edge ?: "no edge"}" + (verdict?.let { " $it" } ?: "")
        ServiceState.pttAction.value = "$seen $extras"
        Telemetry.crumb("ptt", seen, mapOf("extras" to extras, "key" to keyText))
        if (verdict != PttKeys.Verdict.ACT) return
        if (edge == PttKeys.Edge.UP) KeyUpTalkAll(false) else if (!refusePress(context)) KeyDownTalkAll(true)
    }

    companion object {
        // One filter per process, so repeats and echoes are caught across receiver instances.
        private var filter: PttKeys.EdgeFilter? = null
        private fun filter(c: Context) =
            filter ?: PttKeys.EdgeFilter(Prefs.pttAuthoritative(c)).also { filter = it }
    }
}
