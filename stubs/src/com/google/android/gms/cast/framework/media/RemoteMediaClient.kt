// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaQueueItem

/** The media client of a [com.google.android.gms.cast.framework.CastSession]. */
class RemoteMediaClient internal constructor() {

    /** The item last loaded; as with the real client there is none before the first load (reading it throws). */
    lateinit var currentItem: MediaQueueItem
        private set

    fun load(request: MediaLoadRequestData) {
        request.mediaInfo?.let { currentItem = MediaQueueItem(it) }
    }

    /** No receiver plays anything, so there is nothing to pause. */
    fun pause() = Unit
}
