// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast.framework

/** A session with a receiver device. */
abstract class Session internal constructor() {
    abstract val isConnected: Boolean
}
