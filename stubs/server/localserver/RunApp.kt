package localserver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.R
import gartetra.rmc2.bindPlayerService
import gartetra.rmc2.playerStarts
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.fragment.RadioFragment
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app under Robolectric (the Android host here) against the local server, the way a
 * launcher opens it, taps the second channel, then prints the texts its main screen shows (the song on air in the mini
 * player) and saves a screenshot to target/main-screen.png. It plays the host's part of starting and binding PlayerService.
 * mvn test -Dtest=RunApp -Dwiki.api.baseurl=http://127.0.0.1:8765/w/api.php/
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class RunApp : LocalServerTest() {
    @Test
    fun run() {
        val service = bindPlayerService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var settled = 0
        // the intro gives way to the radio tab; then let its animations and the first channel settle
        runUntil(30) { if (activity.getCurrentFragment() is RadioFragment) settled++; settled >= 300 }
        activity.findViewById<RecyclerView>(R.id.recyclerViewChannels).findViewHolderForAdapterPosition(1)
            ?.itemView?.findViewById<View>(R.id.imgChannel)?.performClick()
        runUntil(20) {
            playerStarts().forEach { service.onStartCommand(it, 0, 1) }
            service.currentSong?.artist != null
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        println("== main screen: ${activity.getCurrentFragment()?.javaClass?.simpleName}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/main-screen.png")
    }

    /** Runs the main looper in short steps, real time passing for the app's threads, until [done] or [seconds] pass. */
    private fun runUntil(seconds: Long, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.resources.getResourceEntryNameOrNull(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun android.content.res.Resources.getResourceEntryNameOrNull(id: Int) =
        if (id == View.NO_ID) "text" else runCatching { getResourceEntryName(id) }.getOrDefault("text")
}
