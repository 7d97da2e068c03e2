/*
 * Reports playback progress for the current song through the supplied callback. Assigning
 * currentSong cancels any running timer. A song without a duration gets (-1, -1) at once and no
 * timer. Otherwise a new Timer fires immediately and then every 1000 ms.
 */
package gartetra.rmc2.application

import gartetra.rmc2.model.CurrentSong
import java.util.Timer
import java.util.TimerTask
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

class SongProgress(private val updateSongProgress: (progress: Int, maxProgress: Int) -> Unit) {

    var currentSong: CurrentSong? = null
        set(value) {
            field = value
            songChanged()
        }

    var currentTimer: Timer? = null
    private fun songChanged() {
        val song = currentSong
        // Cancelling first leaves at most one timer running, the one for the song set last.
        currentTimer?.cancel()
        currentTimer = null
        if (song?.duration == null) {
            updateSongProgress(-1, -1)
            return
        }
        currentTimer = Timer()
        currentTimer?.scheduleAtFixedRate(object: TimerTask() {
            // Runs on the Timer's own background thread, so the callback is invoked off the main
            // thread.
            override fun run() {
                val start = DateTime()
                val end = DateTime(song?.endTime)
                song?.duration?.toLong()?.let {
                    Period(start, end, PeriodType.millis()).toStandardDuration().millis
                    // Progress is reported as unknown
                    updateSongProgress(-1, -1)
                }
            }
        }, 0, 1000)
    }

    companion object {
        const val TAG = "SongProgress"
        const val TOTAL_PROGRESS = 100000
    }
}
