// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/** A session with a cast device and its media client; none is ever created here. */
class CastSession internal constructor(
    val castDevice: CastDevice?,
    val remoteMediaClient: RemoteMediaClient?
) : Session() {
    override val isConnected: Boolean
        get() = castDevice != null
}
