package com.zenmelin.driver

/**
 * Bound reference to [LocationService.emitVideoState] for the given service.
 */
internal class VideoStateEmitter(private val receiver: LocationService) : (String, String, String?) -> Unit {
    /**
     * sourceKey may be null and is passed on unchanged.
     */
    override fun invoke(channelSlug: String, signingKey: String, sourceKey: String?) =
        receiver.emitVideoState(channelSlug, signingKey, sourceKey)
}
