package gartetra.rmc2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.model.Channel
import gartetra.rmc2.player.PlayerService
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.fragment.RadioFragment
import gartetra.rmc2.ui.widget.carousel.getSnapPosition
import localserver.LocalServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The local server of stubs/ on the port that assets/config.json names. */
fun startLocalServer() = LocalServer().start()

/**
 * Base of the test classes that run against the local server. It starts before Robolectric creates the application,
 * whose configuration loader calls it at once.
 */
abstract class LocalServerTest {
    companion object {
        lateinit var server: LocalServer
        @BeforeClass @JvmStatic fun startServer() { server = startLocalServer() }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /** The players of a test's services are released after it, so they post nothing into the next test. */
    @After fun destroyPlayerServices() {
        playerServices.forEach { it.onDestroy() }
        playerServices.clear()
    }
}

/** Runs the main looper in short steps, with real time passing for the app's threads, until [done] holds. */
fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}


private val playerServices = mutableListOf<PlayerService>()

/** A real PlayerService, handed to the app's bindService(PlayerService) as the system would (Robolectric binds nothing itself). */
fun bindPlayerService(): PlayerService {
    val app = UnitedApp.getInstance()
    val intent = Intent(app, PlayerService::class.java)
    return Robolectric.buildService(PlayerService::class.java, intent).create().get().also {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, it.onBind(intent))
        playerServices += it
    }
}

/** The PlayerService start intents (with their extras) sent since the last call. */
fun playerStarts() = generateSequence { shadowOf(UnitedApp.getInstance()).nextStartedService }
    .filter { it.component?.className == PlayerService::class.java.name && it.extras != null }.toList()

/** The channels of the PlayerService start intents sent since the last call. */
fun playedChannels() = playerStarts()
    .mapNotNull { i -> i.extras!!.let { e -> e.keySet().map { e.get(it) }.filterIsInstance<Channel>().firstOrNull() }?.lcn }

/** The position a carousel (or list) of this activity rests on. */
fun Activity.snapped(id: Int) = LinearSnapHelper().getSnapPosition(findViewById<RecyclerView>(id))

/** The lcns of the radio tab's channel list. */
fun MainActivity.radioLcns() = (getCurrentFragment() as RadioFragment).channelAdapter.channels?.map { it.lcn }
