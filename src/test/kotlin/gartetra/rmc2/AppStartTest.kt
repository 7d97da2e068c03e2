/*
 * Starts MainActivity against the local server and checks the first screen and the autoplay
 * setting. The first test waits until the radio tab replaces the intro, the genres are loaded and
 * the bars have faded in. The others save a last channel and the autoplay flag, bind a
 * PlayerService, restart the app through its own onCreate and read the PlayerService start intents
 * to see whether that channel was played.
 */
package gartetra.rmc2

import android.view.View
import android.widget.TextView
import android.widget.TextSwitcher
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.application.manager.SharedManager
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.fragment.RadioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : LocalServerTest() {
    @Test
    fun startShowsIntroThenRadioTabWithConfiguredGenres() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor("the radio tab") { activity.getCurrentFragment() is RadioFragment }
        val manager = UnitedApp.getInstance().manager!!
        // The genre names and their order come from the configuration the app loaded.
        assertEquals(listOf("Star", "Pop", "Rock", "Jazz"), manager.genres!!.map { it.name })
        waitFor("the genre title") {
            (activity.findViewById<TextSwitcher>(R.id.txtGenreTitle)?.currentView as TextView?)?.text?.toString() == "Star"
        }
        waitFor("the app bar and the bottom bar shown") {
            // Alpha 1 on all three views means the bars have finished appearing.
            listOf(R.id.appbarLayout, R.id.navigationView, R.id.bottomContainer).all { activity.findViewById<View>(it).alpha == 1f }
        }
    }

    /** Saves the last channel (Rock Alternative) and the autoplay setting, starts the app again and opens MainActivity. */
    private fun startWithLastChannel(autoplay: Boolean) {
        val app = UnitedApp.getInstance()
        waitFor("the first start") { app.manager?.isLoadCompleted == true }
        SharedManager().run {
            // The channel with lcn 302 is the one saved as last.
            setLastChannel(app, app.manager!!.channels!!.first { it.lcn == 302 })
            setAutoPlayActive(app, autoplay)
        }
        // The bound PlayerService, as a device would hand it to RadioManager's connection.
        bindPlayerService()
        // Running onCreate again makes the app read the just-saved preferences.
        app.onCreate()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the radio tab") { activity.getCurrentFragment() is RadioFragment }
        // A fixed two seconds of real time, with the looper pumped, lets any delayed autoplay
        // happen before the assertions.
        val end = System.nanoTime() + 2_000_000_000L
        waitFor("the autoplay delay") { System.nanoTime() > end }
    }

    @Test
    fun autoplayOnSelectsAndPlaysTheLastChannelAfterTheIntro() {
        startWithLastChannel(true)
        assertEquals(302, UnitedApp.getInstance().manager!!.selectedChannel?.lcn)
        // playedChannels drains the recorded start intents, so it sees only those sent since the
        // previous drain.
        assertTrue(302 in playedChannels())
    }

    @Test
    fun autoplayOffLeavesTheLastChannelAlone() {
        startWithLastChannel(false)
        assertNotEquals(302, UnitedApp.getInstance().manager!!.selectedChannel?.lcn)
        assertFalse(302 in playedChannels())
    }
}
