package gartetra.rmc2

import android.os.Looper
import java.io.File
import localserver.LocalServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The local server of stubs/ on the port that assets/config.json names. */
fun startLocalServer() = LocalServer(8765, File("stubs/server/data")).start()

/** Runs the main looper in short steps, with real time passing for the app's threads, until [done] holds. */
fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}
