/*
 * Shows the animated logo while the app manager loads, then leaves the intro. If loading is
 * already complete when the view is created, the close runs after a one-second delay. Otherwise
 * the fragment registers itself as the manager's load listener and closes when onLoadCompleted is
 * called.
 */
package gartetra.rmc2.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.view.View

import kotlinx.android.synthetic.main.fragment_intro.*

import gartetra.rmc2.R
import gartetra.rmc2.application.ApplicationManager
import gartetra.rmc2.ext.main
import gartetra.rmc2.ext.manager
import gartetra.rmc2.utils.FirebaseUtils

class FragmentIntro : AbsFragment(), ApplicationManager.OnManagerLoaded {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FirebaseUtils.sendCurrentScreen(activity, "intro")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animatedLogo.startAnimation()
        if (manager != null && manager!!.isLoadCompleted)
            Handler().postDelayed({ onLoadCompleted() }, 1000)
        else
            manager?.onManagerLoaded = this
    }

    override fun onLoadCompleted() {
        closeIntro()
    }

    /**
     * Autoplay is started before the radio section is opened and the splash is marked complete.
     */
    private fun closeIntro() {
        manager?.startAutoPlayChannel()
        main?.openMenuFragment(R.id.nav_radio)
        main?.splashCompleted(true)
    }

    override val layout = R.layout.fragment_intro

    companion object {
        const val TAG = "FragmentIntro"
    }
}
