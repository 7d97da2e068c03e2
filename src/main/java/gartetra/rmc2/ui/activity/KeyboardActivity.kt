/*
 * A modal numeric keypad that picks a channel by the number typed on it. Each key press appends
 * the button's label, limited to as many digits as the highest lcn has, then textChanged shows or
 * hides the entry and searches the manager's channels, first by keyboard number and then by lcn. A
 * match shows the channel's name and the confirm button. A miss schedules the entry to clear after
 * two seconds on the shared handler. Confirm returns selectedChannel as a Parcelable extra with
 * RESULT_OK and closes the screen.
 */
package gartetra.rmc2.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView

import com.gartetra.common.utils.AnimationUtils

import gartetra.rmc2.R
import gartetra.rmc2.ext.manager
import gartetra.rmc2.ext.runCustomFeedBack
import gartetra.rmc2.model.Channel
import gartetra.rmc2.utils.FirebaseUtils

class KeyboardActivity : AbsModalActivity() {

    companion object {
        const val REQUEST_CODE = 1030
        const val SELECTED_CHANNEL = "SELECTED_CHANNEL"

        fun getIntent(context: Context): Intent {
            return Intent(context, KeyboardActivity::class.java)
        }
    }

    /**
     * Caps how many digits can be typed. It is set once in onCreate from the highest lcn, so it is
     * never below 1, because an empty channel list still yields "0".
     */
    private var maxChannelLength = 0
    /**
     * Written only by searchChannel. It is null while the entry is empty or when no channel
     * matches.
     */
    var selectedChannel: Channel? = null

    /**
     * Holds the pending auto-clear after a miss, so every search can cancel an older timer first.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keyboard)

        val childCount = findViewById<GridLayout>(R.id.gridKeyboard).childCount
        // Every grid child is cast to Button, and its label text is the digit it appends.
        for (i in 0 until childCount) {
            val child = findViewById<GridLayout>(R.id.gridKeyboard).getChildAt(i)

            child.setOnClickListener {
                onKeyboardClicked(it as Button)
               runCustomFeedBack()
            }

        }

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            var text = findViewById<TextView>(R.id.txtKeyBoardText).text
            if (text.isNotEmpty()) {
                // Drops the last character, so "12" becomes "1". The search after it runs on the
                // shorter number.
                findViewById<TextView>(R.id.txtKeyBoardText).text = findViewById<TextView>(R.id.txtKeyBoardText).text.subSequence(0, findViewById<TextView>(R.id.txtKeyBoardText).text.length -1).toString()
            }
            runCustomFeedBack()
            AnimationUtils.fadeIn(it)
            textChanged()
        }

        findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            // Analytics are sent only for a found channel, but a result is returned either way;
            // the extra may be null.
            selectedChannel?.let { channel ->
                FirebaseUtils.sendSearchedChannel(this, channel)
                FirebaseUtils.sendSelectedChannel(this, channel)
            }

            val intent = Intent()
            intent.putExtra(SELECTED_CHANNEL, selectedChannel as Parcelable?)
            runCustomFeedBack()
            setResult(Activity.RESULT_OK, intent)
            finish()
            AnimationUtils.fadeIn(it)
        }

        // The entry, channel name and confirm button stay hidden until a digit finds something.
        findViewById<TextView>(R.id.txtKeyBoardText).visibility = View.GONE
        findViewById<TextView>(R.id.txtChannel).visibility = View.GONE
        findViewById<TextView>(R.id.btnConfirm).visibility = View.GONE

        val channels = manager?.channels
        // maxByOrNull gives null on an empty list, and channels itself may be null.
        val maxLcnChannel : Channel? = channels?.maxByOrNull {
            it.lcn
        }

        // A highest lcn of 512 gives "512", so 3 digits. With no channels, 0 gives "0", so 1
        // digit.
        maxChannelLength = (maxLcnChannel?.lcn ?: 0).toString().length

        findViewById<Button>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }

    private fun onKeyboardClicked(view: Button) {
        val clickedNumber = view.text
        // Extra digits are ignored, but the animation and the search still run for the press.
        if (findViewById<TextView>(R.id.txtKeyBoardText).length() < maxChannelLength) {
            findViewById<TextView>(R.id.txtKeyBoardText).text = findViewById<TextView>(R.id.txtKeyBoardText).text.toString() + clickedNumber
        }
        AnimationUtils.fadeIn(view)

        textChanged()
    }

    private fun textChanged() {
        // Visibility is refreshed before the search so the entry appears as soon as it holds a
        // digit.
        refreshView()
        searchChannel()
    }

    private fun searchChannel() {
        val text = findViewById<TextView>(R.id.txtKeyBoardText)
        if (text.text.isNotEmpty()) {
            // The entry holds only button labels and at most maxChannelLength digits, so it is
            // parsed as a whole number.
            val number = findViewById<TextView>(R.id.txtKeyBoardText).text.toString().toInt()
            // Match on the keyboard number first, then fall back to the lcn
            selectedChannel = manager?.channels?.find { channel: Channel ->
                channel.keyboard == number
            }

            if (selectedChannel == null) {
                selectedChannel = manager?.channels?.find { channel: Channel ->
                    channel.lcn == number
                }
            }

            // Cancels any earlier auto-clear so it cannot wipe a number that now matches or is
            // still being typed.
            handler.removeCallbacksAndMessages(null)

            if (selectedChannel != null) {
                findViewById<TextView>(R.id.txtTitle).visibility = View.GONE
                findViewById<TextView>(R.id.btnConfirm).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtChannel).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.txtTitle).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btnConfirm).visibility = View.GONE
                findViewById<TextView>(R.id.txtChannel).visibility = View.GONE

                // Typing "9" with no channel 9 empties the entry 2000 ms later. textChanged then
                // takes the empty branch, which resets the title and the buttons.
                handler.postDelayed({
                    findViewById<TextView>(R.id.txtKeyBoardText).text = null
                    textChanged()
                }, 2000)
            }

            // Set to null when there is no match; the view is hidden in that case anyway.
            findViewById<TextView>(R.id.txtChannel).text = selectedChannel?.name
        } else {
            // An emptied entry drops the channel it had found.
            selectedChannel = null
            findViewById<TextView>(R.id.txtTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btnConfirm).visibility = View.GONE
            findViewById<TextView>(R.id.txtChannel).visibility = View.GONE
        }



    }

    private fun refreshView() {
        if (findViewById<TextView>(R.id.txtKeyBoardText).text.isNotEmpty()) {
            findViewById<TextView>(R.id.txtKeyBoardText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.txtKeyBoardText).visibility = View.GONE
        }
    }
}
