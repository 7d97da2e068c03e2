// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast

/** An item of the receiver's queue: the media it plays. */
class MediaQueueItem internal constructor(val media: MediaInfo)
