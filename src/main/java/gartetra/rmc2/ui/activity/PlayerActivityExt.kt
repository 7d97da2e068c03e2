/*
 * Adds to PlayerActivity a timed popup that suggests a random channel related to the selected one.
 * startRelatedTask hides the container and calls startWithDelay. Unless this genre got a popup
 * within the throttle interval, startWithDelay records the time and launches a main-thread
 * coroutine, stored in jobRelated, that shows the popup after a delay and hides it after a fixed
 * visible time. stopRelatedTask cancels that job. The popup's button returns the chosen channel as
 * the activity result.
 */
package gartetra.rmc2.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import gartetra.rmc2.R
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.sharedManager
import gartetra.rmc2.ext.moveInBottom
import gartetra.rmc2.ext.moveOutBottom

fun PlayerActivity.showRelated() {
    val selectedChannel = manager?.selectedChannel ?: return
    val relatedChannels = selectedChannel.relatedChannels ?: return
    // Related entries are channel numbers matched against lcn; random() throws on an empty list,
    // and startWithDelay only schedules this call for a non-empty one.
    var otherChannelNumber = relatedChannels.random()
    // If no channel has the picked number, nothing is shown.
    val otherChannel = manager?.channels?.firstOrNull { it.lcn == otherChannelNumber } ?: return
    val wallPaper = otherChannel.getGenre()?.getWallPaper(this@showRelated)
    findViewById<TextView>(R.id.txtRelatedChannel).text =
        getString(R.string.ascolta_anche, otherChannel.name)
    findViewById<TextView>(R.id.txtRelatedGenre).text = otherChannel.genre
    findViewById<TextView>(R.id.txtRelatedChannel).isSelected = true
    findViewById<TextView>(R.id.txtRelatedGenre).isSelected = true
    val imgRelated = findViewById<ImageView>(R.id.imgRelated)
    if (wallPaper != null) {
        imgRelated.visibility = View.VISIBLE
        Glide.with(imgRelated)
            .load(wallPaper)
            .into(imgRelated)
    } else
        imgRelated.visibility = View.GONE
    findViewById<ConstraintLayout>(R.id.containerRelated)?.visibility = View.VISIBLE
    findViewById<ConstraintLayout>(R.id.containerRelated)?.moveInBottom(500)
    findViewById<Button>(R.id.btnOpenRelated)?.setOnClickListener {
        val intent = Intent()
        // The channel goes back under SELECTED_CHANNEL with RESULT_OK, so the launching screen
        // decides what to open.
        intent.putExtra(PlayerActivity.SELECTED_CHANNEL, otherChannel as Parcelable?)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}

fun PlayerActivity.hideRelated() {
    findViewById<ConstraintLayout>(R.id.containerRelated)?.moveOutBottom(500)
    findViewById<ConstraintLayout>(R.id.containerRelated)?.visibility = View.GONE
}

fun PlayerActivity.startRelatedTask() {
    findViewById<ConstraintLayout>(R.id.containerRelated)?.visibility = View.GONE
    startWithDelay()
}

fun PlayerActivity.startWithDelay(iteration: Int = 0, delay: Long = TimerRelated.DELAY_FIRST_TIME) {
    try {
        val relatedList = manager?.selectedChannel?.relatedChannels
        if (!relatedList.isNullOrEmpty()) {
            // non mostrare il popup se è già stato mostrato per questo genere di recente
            var showPopup = true
            sharedManager?.lastCookiesShown?.let {
                // Timestamps are keyed by genre name; a genre with no entry always gets the popup.
                val startLastCookie = it[manager?.selectedGenre?.name]
                if (startLastCookie != null)
                    // Example: shown 90 minutes ago gives 5,400,000 ms, not above 7,200,000, so no
                    // popup.
                    showPopup =
                        Date().time - startLastCookie.getDate().time > TimerRelated.NO_COOKIE_FOR_GENRE_INTERVAL
            }
            if (showPopup) {
                // Recorded before the launch, so a later cancel still counts toward the interval.
                sharedManager?.setLastCookieShown(applicationContext, manager?.selectedGenre)
                jobRelated = GlobalScope.launch(Dispatchers.Main) {
                    delay(delay)
                    // The cancel flag is checked after each delay.
                    if (jobRelated?.isCancelled == false)
                        showRelated()
                    delay(TimerRelated.DELAY_VISIBLE_RELATED)
                    if (jobRelated?.isCancelled == false)
                        hideRelated()
                }
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun PlayerActivity.stopRelatedTask() {
    // GlobalScope is not tied to the activity, so only this cancel stops pending show or hide
    // steps.
    jobRelated?.cancel()
}
