/*
 * Base activity that follows Cast sessions while it is in the foreground. It fetches the shared
 * session manager on create, registers a session listener on resume and removes it on pause. The
 * listener turns session start, resume and end into onChromecastDeviceFound calls that subclasses
 * can override. On destroy it tears down the radio manager when AndroidAutoUtils reports that the
 * app was killed.
 */
package gartetra.rmc2.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.radioManager
import gartetra.rmc2.utils.AndroidAutoUtils

abstract class BaseActivity : AppCompatActivity() {

    protected var mSessionManager: SessionManager? = null

    private val mSessionManagerListener = SessionManagerListenerImpl()

    override fun onDestroy() {
        if (AndroidAutoUtils.checkAppWasKilled()) {
            radioManager?.destroy()
        }
        super.onDestroy()
    }

    protected val mCastSession: CastSession?
        get() = mSessionManager?.currentCastSession

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate, so subclass code running after super.onCreate already sees
        // mSessionManager and mCastSession.
        val castContext = CastContext.getSharedInstance(this)
        mSessionManager = castContext.sessionManager

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {

        // Relies on onCreate having set the manager; !! throws otherwise.
        mSessionManager!!.addSessionManagerListener(mSessionManagerListener)
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
        mSessionManager!!.removeSessionManagerListener(mSessionManagerListener)
    }

    /**
     * ccs is null when the session has ended; the options menu is rebuilt in either case so that
     * it is recreated for the new state.
     */
    open fun onChromecastDeviceFound(ccs: CastSession?) {
        if (ccs != null) {
            UnitedApp.getInstance().manager?.setSelectedChannel()
        }
        invalidateOptionsMenu()
    }

    private inner class SessionManagerListenerImpl : SessionManagerListener<Session> {
        override fun onSessionStarting(session: Session) {}

        override fun onSessionStarted(session: Session, sessionId: String) {
            if (session is CastSession) {
                onChromecastDeviceFound(session)
            }
        }

        override fun onSessionStartFailed(session: Session, error: Int) {}

        override fun onSessionEnding(session: Session) {}

        override fun onSessionEnded(session: Session, error: Int) {

            // Runs for any session type, before the cast check, and asks the local stream player
            // to unmute.
            UnitedApp.getInstance().manager?.radioManager?.shoutCast?.unmutePlayer()

            if (session is CastSession) {
                onChromecastDeviceFound(null)
            }
        }

        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            if (session is CastSession) {
                onChromecastDeviceFound(session)
            }

        }


        override fun onSessionResumeFailed(session: Session, error: Int) {}

        override fun onSessionSuspended(session: Session, reason: Int) {}

        override fun onSessionResuming(session: Session, sessionId: String) {}
    }
}
