// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast

/** The media to cast: content id (the stream url; a missing one reads as empty), stream and content type, metadata. */
class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata
) {

    class Builder(private val contentId: String?) {
        private var streamType = STREAM_TYPE_NONE
        private var contentType: String? = null
        private var metadata = MediaMetadata()

        fun setStreamType(streamType: Int): Builder = apply { this.streamType = streamType }

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun setMetadata(metadata: MediaMetadata): Builder = apply { this.metadata = metadata }

        fun build() = MediaInfo(contentId.orEmpty(), streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_LIVE = 2
    }
}
