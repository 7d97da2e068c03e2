// Local stand-in for the Google Cast framework (play-services-cast-framework): it needs Google Play
// services, which no machine here has, so there is no cast device and never a session. Only the
// members the app calls exist; the app runs through them unchanged.
package com.google.android.gms.cast.framework

import android.content.Context

/** The shared cast context of the application: it only holds the [SessionManager]. */
class CastContext private constructor() {

    val sessionManager = SessionManager()

    companion object {
        private var sharedInstance: CastContext? = null

        @JvmStatic
        @Synchronized
        fun getSharedInstance(context: Context): CastContext =
            sharedInstance ?: CastContext().also { sharedInstance = it }
    }
}
