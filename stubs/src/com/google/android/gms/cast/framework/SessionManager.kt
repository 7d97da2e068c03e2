// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast.framework

/**
 * Keeps the registered listeners. With no cast device no session ever starts, so there is no current
 * session and the listeners are never called.
 */
class SessionManager internal constructor() {

    private val listeners = mutableListOf<SessionManagerListener<Session>>()

    val currentCastSession: CastSession?
        get() = null

    fun addSessionManagerListener(listener: SessionManagerListener<Session>) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<Session>) {
        listeners.remove(listener)
    }

    /** Ends the current session: there is none, so nothing happens. */
    fun endCurrentSession(stopCasting: Boolean) = Unit
}
