package gartetra.rmc2

import android.os.Looper
import localserver.LocalServer
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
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
