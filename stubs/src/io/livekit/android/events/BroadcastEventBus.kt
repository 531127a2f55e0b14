// Stand-in for the LiveKit Android SDK for running the app off-device: the flow a room's events
// are read from.
package io.livekit.android.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class BroadcastEventBus<T> {
    // No replay: a collector sees only what happens after it starts. The buffer lets events be
    // posted from non-suspending calls without waiting for slow collectors.
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 256)
    val events: SharedFlow<T> = flow.asSharedFlow()

    internal fun tryPostEvent(event: T) = flow.tryEmit(event)
}
