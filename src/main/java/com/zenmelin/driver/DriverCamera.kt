package com.zenmelin.driver

import android.content.Context

import io.livekit.android.room.track.video.CameraCapturerWithSize
import io.livekit.android.room.track.video.CameraEventsDispatchHandler

import kotlin.math.abs

import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraEnumerationAndroid
import livekit.org.webrtc.CameraEnumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.Size

/**
 * Camera acquisition for the driver's video -decisions kept apart from the
 * LiveKit/Android API.
 *
 * The capturer is wrapped in a `CameraCapturerWithSize`, so the capture size
 * is matched to a format the camera actually reports.
 */
object DriverCamera {
    enum class Facing { FRONT, BACK }

    /** Search order: the wanted facing first, then the other one. */
    fun searchOrder(want: Facing): List<Facing> =
        if (want == Facing.FRONT) listOf(Facing.FRONT, Facing.BACK) else listOf(Facing.BACK, Facing.FRONT)

    /** Camera2 where supported, otherwise Camera1 with byte buffers. */
    fun enumerator(c: Context): CameraEnumerator =
        if (Camera2Enumerator.isSupported(c)) Camera2Enumerator(c) else Camera1Enumerator(false)

    /** Label for the kind of enumerator in use, for diagnostics. */
    fun kind(e: CameraEnumerator): String = if (e is Camera2Enumerator) "camera2" else "camera1-buffer"

    /**
     * Takes the first matching name in the enumerator's own order.
     */
    fun find(e: CameraEnumerator, f: Facing): String? = e.deviceNames.firstOrNull {
        if (f == Facing.FRONT) e.isFrontFacing(it) else e.isBackFacing(it)
    }

    /** Record the phone's cameras and their facing to the journal. */
    fun describe(e: CameraEnumerator): String = e.deviceNames.joinToString(" ") {
        "$it=" + when { e.isFrontFacing(it) -> "front"; e.isBackFacing(it) -> "back"; else -> "other" }
    }

    /** Open the camera in the required direction, with fallback to the other
     * one. Returns null when no camera could be found or created. */
    fun open(c: Context, want: Facing): Opened? {
        val e = enumerator(c)
        for (f in searchOrder(want)) {
            // No camera with this facing: the loop moves on to the other facing.
            val name = find(e, f) ?: continue
            // The same events handler goes to the capturer and its wrapper.
            val events = CameraEventsDispatchHandler()
            // A capturer that cannot be created also falls through to the other facing instead of
            // ending the search.
            val inner = e.createCapturer(name, events) ?: continue
            return Opened(Capturer(inner, e, name, events), name, f)
        }
        return null
    }

    /** Wrapper whose `findCaptureFormat` picks the supported format closest to
     * the requested size, and falls back to the requested size when the
     * formats are unknown. */
    class Capturer(
        private val cap: CameraVideoCapturer,
        private val e: CameraEnumerator,
        device: String,
        events: CameraEventsDispatchHandler,
    ) : CameraCapturerWithSize(events), CameraVideoCapturer by cap {

        /** Device whose formats [findCaptureFormat] looks up. */
        @Volatile var device = device

        /** Closest by the summed width and height difference. */
        override fun findCaptureFormat(width: Int, height: Int): Size {
            // A lookup that throws is treated like unknown formats and ends in the requested size.
            val list = runCatching { e.getSupportedFormats(device) }.getOrNull()
            var pref: CameraEnumerationAndroid.CaptureFormat? = null
            // Only a strictly smaller distance replaces pref, so ties keep the earlier format.
            // Example: asked 1280x720, 1280x960 scores 240 and 1024x768 scores 304, so 1280x960
            // wins.
            list?.forEach { f ->
                if (pref == null ||
                    abs(f.width - width) + abs(f.height - height) <
                    abs(pref!!.width - width) + abs(pref!!.height - height)
                ) pref = f
            }
            // An empty list also leaves pref null, so the requested size is returned unchanged.
            return pref?.let { Size(it.width, it.height) } ?: Size(width, height)
        }
    }

    class Opened(val capturer: Capturer, val device: String, val facing: Facing)
}
