// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast

/** A request to load media on the receiver. */
class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?) {

    class Builder {
        private var mediaInfo: MediaInfo? = null

        fun setMediaInfo(mediaInfo: MediaInfo?): Builder = apply { this.mediaInfo = mediaInfo }

        fun build() = MediaLoadRequestData(mediaInfo)
    }
}
