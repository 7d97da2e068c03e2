/*
 * The main screen, with bottom-navigation fragments, a toolbar and a mini player. onCreate hides
 * and disables the app bar, the navigation, the bottom container and the mini player, and
 * splashCompleted fades them back in and enables them. Whether this happens at once or later
 * depends on the app-wide alreadyAnimated flag. While that flag is false, the start fragment is
 * FragmentIntro and navigation taps are refused. Activity results go to RadioFragment when it is
 * shown, and otherwise are read as a KeyboardActivity channel pick and handed to the manager.
 */
package gartetra.rmc2.ui.activity

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gartetra.common.utils.AnimationUtils

import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.ext.initTitle
import gartetra.rmc2.ext.manager
import gartetra.rmc2.model.Channel
import gartetra.rmc2.ui.fragment.AbsFragment
import gartetra.rmc2.ui.fragment.FavoriteFragment
import gartetra.rmc2.ui.fragment.FragmentIntro
import gartetra.rmc2.ui.fragment.RadioFragment
import gartetra.rmc2.ui.fragment.SearchFragment
import gartetra.rmc2.ui.widget.MiniPlayer

class MainActivity : AbsActivity(), BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {

    companion object {
        const val TAG = "MainActivity"
    }

    /**
     * Assigning a mini player, including a new one, runs init and listener registration for it at
     * once. resetSplash only affects it if it was assigned before onCreate runs.
     */
    var viewMiniPlayer: MiniPlayer? = null
    set(value) {
        field = value
        initMiniplayer()
    }

    /**
     * True until the application instance records that the intro has run.
     */
    private fun shouldAnimate(): Boolean = !UnitedApp.getInstance().alreadyAnimated

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Makes the volume keys adjust music playback on this screen.
        volumeControlStream = AudioManager.STREAM_MUSIC
        this.initTitle()
        val navigationView = findViewById<BottomNavigationView>(R.id.navigationView)

        resetSplash()

        navigationView.setOnNavigationItemSelectedListener(this)
        navigationView.setOnNavigationItemReselectedListener(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(null)

        if (!shouldAnimate()) {
            // When the intro already ran, the UI is revealed at once. The argument is the negation
            // of willShowMiniPlayer(), or false when there is no manager.
            splashCompleted(manager?.run {
                !willShowMiniPlayer()
            } ?: false)
        }
    }

    private fun initMiniplayer() {
        getMiniPlayer()?.let { miniPlayer ->
            miniPlayer.init {
                // A tap opens PlayerActivity for a result, which comes back through
                // onActivityResult.
                startActivityForResult(PlayerActivity.getIntent(this), PlayerActivity.REQUEST_CODE)

            }
            miniPlayer.onVisibilityChanged = object : MiniPlayer.OnVisibilityChanged{
                override fun onVisibilityChanged(margin: Double) {
                }

            }
        }

        // Runs after init, and is skipped while no mini player is set.
        getMiniPlayer()?.registerListener()
    }

    private fun getMiniPlayer() = viewMiniPlayer
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returning false leaves the tapped item unselected while the intro is still pending.
        if (shouldAnimate()) return false

        title = null
        openMenuFragment(menuItem.itemId)
        return true
    }

    fun openMenuFragment(menuItemId: Int)  {
        // Any unknown id falls back to a RadioFragment built with its constructor.
        val fragment: AbsFragment = when (menuItemId) {
            R.id.nav_favorite -> FavoriteFragment.newInstance()
            R.id.nav_radio -> RadioFragment.newInstance(false)
            R.id.nav_search -> SearchFragment.newInstance()
            else -> RadioFragment()
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = null
        replaceFragment(fragment, false)
    }

    private fun resetSplash() {
        // Views start disabled and fully transparent; splashCompleted reverses both.
        findViewById<AppBarLayout>(R.id.appbarLayout).isEnabled = false
        viewMiniPlayer?.isEnabled = false
        findViewById<BottomNavigationView>(R.id.navigationView).isEnabled = false

        findViewById<AppBarLayout>(R.id.appbarLayout).alpha = 0.0f
        findViewById<BottomNavigationView>(R.id.navigationView).alpha = 0.0f
        viewMiniPlayer?.alpha = 0.0f
        findViewById<LinearLayout>(R.id.bottomContainer).alpha = 0.0f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val currentFragment = getCurrentFragment()
        // Only RadioFragment gets results forwarded. Any other result, whatever its request code,
        // is read as a keyboard pick, and missing data passes a null genre and a null channel.
        if (currentFragment is RadioFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data)
        } else {
            val channel = data?.getParcelableExtra<Channel>(KeyboardActivity.SELECTED_CHANNEL)
            manager?.setSelectedChannel(channel?.run {
                getGenre()
            }, channel)
        }

        // The superclass is called only after the result has been routed.
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun splashCompleted(shouldDelay: Boolean = true) {

        findViewById<AppBarLayout>(R.id.appbarLayout)?.run {
            // The app bar slides in from the top while its alpha fades to 1.
            val anim = AnimationUtils.loadAnimation(this@MainActivity, R.anim.move_in_view_top)
            this.startAnimation(anim)
        }
        findViewById<AppBarLayout>(R.id.appbarLayout)?.animate()?.alpha(1.0f)?.setDuration(250)?.start()
        // Each view fades in over 250 ms.
        findViewById<BottomNavigationView>(R.id.navigationView)?.animate()?.alpha(1.0f)?.setDuration(250)?.start()
        findViewById<LinearLayout>(R.id.bottomContainer)?.animate()?.alpha(1.0f)?.setDuration(250)?.start()
        viewMiniPlayer?.animate()?.alpha(1.0f)?.setDuration(250)?.start()

        // Controls are enabled immediately, without waiting for the fades to finish.
        findViewById<AppBarLayout>(R.id.appbarLayout).isEnabled = true
        viewMiniPlayer?.isEnabled = true
        findViewById<BottomNavigationView>(R.id.navigationView).isEnabled = true
    }

    override fun onPause() {
        Log.d(TAG, "Called onPause")
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "Called onResume")
        super.onResume()
    }

    override fun onNavigationItemReselected(menuItem: MenuItem) {
        val currentFragment = getCurrentFragment()
        // Reselecting a tab only has an effect when RadioFragment is shown, where it resets the
        // position.
        if (currentFragment is RadioFragment) {
            currentFragment.reSetPosition()
        }
    }

    override fun getStartingFragment(): AbsFragment {
        // Decides whether the activity starts on the intro or directly on the radio list.
        return if (shouldAnimate())
            FragmentIntro()
        else
            RadioFragment()
    }
}
