/*
 * Exercises the radio tab, the channel keypad, settings and the channel-list adapters under
 * Robolectric, on a screen large enough for all four genres. Each test binds the player service
 * first, then builds MainActivity or KeyboardActivity and drives it with clicks. Tests then wait
 * on the main looper until the lists, selections and snapped positions settle. The keypad helpers
 * press grid buttons by their label and read back the entry and the matched channel name. The
 * keypad's timeout is tested by moving the main looper's clock forward.
 */
package gartetra.rmc2.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.bindPlayerService
import gartetra.rmc2.playedChannels
import gartetra.rmc2.radioLcns
import gartetra.rmc2.snapped
import gartetra.rmc2.BuildConfig
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.application.manager.SharedManager
import gartetra.rmc2.model.Channel
import gartetra.rmc2.ui.activity.KeyboardActivity
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.activity.SettingsActivity
import gartetra.rmc2.ui.adapter.ChannelAdapter
import gartetra.rmc2.ui.adapter.GenreAdapter
import gartetra.rmc2.ui.fragment.FavoriteFragment
import gartetra.rmc2.ui.fragment.InfoFragment
import gartetra.rmc2.ui.fragment.RadioFragment
import gartetra.rmc2.ui.fragment.SettingsFragment
import gartetra.rmc2.ui.widget.ChannelListWidget
import gartetra.rmc2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h780dp-xhdpi") // the start's screen: all four genres are laid out at once
class RadioTabTest : LocalServerTest() {
    /**
     * The service is bound before each test, so channel selections have a player to reach.
     */
    @Before fun bindPlayer() { bindPlayerService() }

    private val manager get() = UnitedApp.getInstance().manager!!

    private fun startRadioTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the radio tab's channels") {
            // A bound view holder at position 0 shows that the channel list has been filled and
            // laid out.
            activity.findViewById<RecyclerView>(R.id.recyclerViewChannels)?.findViewHolderForAdapterPosition(0) != null
        }
        return activity
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
    /** The text last set on a TextSwitcher: Robolectric's ViewAnimator shadow keeps its next view at child 1. */
    private fun Activity.switcherText(id: Int) = (findViewById<TextSwitcher>(id).getChildAt(1) as TextView).text.toString()

    /** Brings the row into view as a swipe would, then taps it. */
    private fun tap(list: RecyclerView, position: Int, child: Int) {
        // Scrolls only when the row has no view holder, then waits for the row to be bound.
        if (list.findViewHolderForAdapterPosition(position) == null) list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        // Child 0 means the row itself; any other id taps that view inside the row.
        list.findViewHolderForAdapterPosition(position)!!.itemView.let { if (child == 0) it else it.findViewById(child) }.performClick()
    }

    @Test
    fun radioTabPlaysATappedChannelRefillsOnGenreSwitchAndReCentres() {
        val activity = startRadioTab()
        // The first genre's channels, 101 to 103, are listed at the start, and the carousel below
        // holds four genres.
        assertEquals(listOf(101, 102, 103), activity.radioLcns())
        assertEquals(4, activity.list(R.id.recyclerView).adapter!!.itemCount)

        // Taps the image of the second row, so lcn 102 is selected and played.
        tap(activity.list(R.id.recyclerViewChannels), 1, R.id.imgChannel)
        waitFor("Star Legends selected") { manager.selectedChannel?.lcn == 102 }
        assertEquals(listOf(102), playedChannels())
        waitFor("its name") { activity.switcherText(R.id.txtChannelDescription) == "Star Legends" }
        // The selected channel shows its large icon.
        assertEquals(R.drawable.channel_star_legends_large,
            shadowOf(activity.findViewById<ImageView>(R.id.selectedChannelIcon).drawable).createdFromResId)

        // Another genre: its channels fill the list and its first channel is recorded under it and played
        tap(activity.list(R.id.recyclerView), 2, 0)
        waitFor("Rock's channels") { activity.radioLcns() == listOf(301, 302, 303) && activity.switcherText(R.id.txtGenreTitle) == "Rock" }
        waitFor("Rock Classic selected") { manager.selectedChannel?.lcn == 301 }
        assertEquals("Rock", manager.selectedGenre?.name)
        assertEquals(listOf(301), playedChannels())

        // The channel list is swiped away; reselecting the tab brings back the selected genre and channel
        activity.list(R.id.recyclerViewChannels).scrollToPosition(2)
        // Scrolling to position 2 makes the list snap to the third channel.
        waitFor("the swipe") { activity.snapped(R.id.recyclerViewChannels) == 2 }
        activity.findViewById<View>(R.id.nav_radio).performClick()
        // Reselecting the tab brings the channel list back to 0, the selected channel, and keeps
        // the genre carousel at 2, Rock.
        waitFor("re-centred") { activity.snapped(R.id.recyclerViewChannels) == 0 && activity.snapped(R.id.recyclerView) == 2 }
        assertEquals(301, manager.selectedChannel?.lcn)
    }

    @Test
    fun keypadFromTheRadioMenuReturnsAChannelThatTheRadioTabPlays() {
        val main = startRadioTab()
        shadowOf(main).clickMenuItem(R.id.nav_keyboard)
        // The keypad is started for a result, and the request is kept so its result can be handed
        // back.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(KeyboardActivity::class.java.name, request.intent.component?.className)

        val keypad = Robolectric.buildActivity(KeyboardActivity::class.java, request.intent).setup().get()
        keypad.key("402")
        assertEquals("Jazz Smooth", keypad.findViewById<TextView>(R.id.txtChannel).text.toString())
        assertEquals(View.VISIBLE, keypad.findViewById<View>(R.id.btnConfirm).visibility)
        keypad.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(keypad.isFinishing)

        // The keypad's result is delivered back to the main activity as the system would.
        shadowOf(main).receiveResult(request.intent, shadowOf(keypad).resultCode, shadowOf(keypad).resultIntent)
        waitFor("Jazz Smooth selected") { manager.selectedChannel?.lcn == 402 }
        // The carousel snaps to index 3, the Jazz genre, and the snapped channel row is 402.
        waitFor("the Jazz genre centred") { main.snapped(R.id.recyclerView) == 3 && main.radioLcns()?.getOrNull(main.snapped(R.id.recyclerViewChannels)) == 402 }
        // distinct() is used because the same channel may be recorded more than once.
        assertEquals(listOf(402), playedChannels().distinct())
    }

    @Test
    fun settingsFromTheRadioMenuPersistTheSwitchesAndShowCredits() {
        val main = startRadioTab()
        shadowOf(main).clickMenuItem(R.id.nav_info)
        waitFor("the credits") { main.getCurrentFragment() is InfoFragment }
        // Back closes each menu screen and brings the radio tab back.
        main.onBackPressed()
        waitFor("the radio tab again") { main.getCurrentFragment() is RadioFragment }
        shadowOf(main).clickMenuItem(R.id.nav_favorite)
        waitFor("the favourites") { main.getCurrentFragment() is FavoriteFragment }
        main.onBackPressed()
        waitFor("the radio tab again") { main.getCurrentFragment() is RadioFragment }

        // The home button opens settings for a result.
        shadowOf(main).clickMenuItem(android.R.id.home)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component?.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        waitFor("the settings") { settings.getCurrentFragment() is SettingsFragment }
        val autoplay = settings.findViewById<SwitchCompat>(R.id.switchAutoplay)
        val vibrate = settings.findViewById<SwitchCompat>(R.id.switchVibrate)
        // Both switches start on.
        assertTrue(autoplay.isChecked && vibrate.isChecked)
        autoplay.performClick()
        // A new SharedManager loads from storage, so the check sees the saved value, not the
        // switch's state.
        val saved = SharedManager().apply { loadSettings(UnitedApp.getInstance()) }
        // Only autoplay has been turned off; vibration is still on.
        assertEquals(false to true, saved.isAutoPlayActive to saved.isVibrationActive)
        vibrate.performClick()
        assertEquals(false, SharedManager().apply { loadSettings(UnitedApp.getInstance()) }.isVibrationActive)

        settings.findViewById<Button>(R.id.btnInfo).performClick()
        waitFor("the credits") { settings.getCurrentFragment() is InfoFragment }
        assertEquals("RMC2 versione 6.2.3 (build 24)", settings.findViewById<TextView>(R.id.txtCreditsTitle).text.toString())
        // The build time is written in Italian, with the weekday, the date and the time.
        val built = SimpleDateFormat("EEEE d MMMM yyyy 'alle' HH:mm", Locale.ITALIAN).format(BuildConfig.BUILD_TIME)
        assertTrue(settings.findViewById<TextView>(R.id.txtCreditsMessage).text.contains(built))
        settings.onBackPressed()
        waitFor("the settings again") { settings.getCurrentFragment() is SettingsFragment }
        shadowOf(settings).clickMenuItem(R.id.btnClose)
        assertTrue(settings.isFinishing)
    }

    private fun Activity.key(digits: String) = digits.forEach { d ->
        val grid = findViewById<GridLayout>(R.id.gridKeyboard)
        (0 until grid.childCount).map { grid.getChildAt(it) as Button }.first { it.text == d.toString() }.performClick()
    }
    private fun Activity.delete(times: Int) = repeat(times) { findViewById<View>(R.id.btnDelete).performClick() }
    private fun Activity.entry() = findViewById<TextView>(R.id.txtKeyBoardText).text.toString()
    /**
     * Null when the channel name is hidden, that is when the entry matches nothing.
     */
    private fun Activity.found() = findViewById<TextView>(R.id.txtChannel).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Moves the main looper's clock forward and runs every task that falls due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun startKeypad(): Activity {
        // The keypad reads the loaded channels, so the load must be complete before it is built.
        waitFor("the configuration") { UnitedApp.getInstance().manager?.isLoadCompleted == true }
        return Robolectric.buildActivity(KeyboardActivity::class.java).setup().get()
    }

    @Test
    fun keypadFindsByKeyboardNumberElseLcnAndClearsANoMatchAfterTwoSeconds() {
        val keypad = startKeypad()
        keypad.key("12")
        assertEquals("Jazz Swing", keypad.found())          // keyboard number 12
        keypad.delete(2); keypad.key("202")
        // 202 is not a keyboard number, so the entry is looked up as an lcn.
        assertEquals("Pop 90", keypad.found())              // no keyboard number 202: lcn 202

        keypad.delete(3); keypad.key("40")
        assertEquals(null, keypad.found())
        // With no match, the title is shown and the confirm button is hidden.
        assertTrue(keypad.shown(R.id.txtTitle) && !keypad.shown(R.id.btnConfirm))
        keypad.key("1")                                     // a match within the 2 s keeps the entry
        idle(2100)
        // 2.1 s after "401" matched, the entry is still there.
        assertEquals("401" to "Jazz Lounge", keypad.entry() to keypad.found())
        keypad.delete(1)
        // Deleting back to "40" restarts the no-match wait.
        idle(1900)
        assertEquals("40", keypad.entry())
        idle(200)
        // After 1.9 s plus 0.2 s, 2.1 s in all, the entry is cleared.
        assertEquals("", keypad.entry())
        // Once cleared, the entry field is hidden and the title shown again.
        assertTrue(!keypad.shown(R.id.txtKeyBoardText) && keypad.shown(R.id.txtTitle))
    }

    @Test
    fun keypadInputStopsAtTheLongestLcnAndDeleteRemovesTheLastDigit() {
        val keypad = startKeypad()
        keypad.key("40315")
        // Typing stops after three digits, the length of the longest lcn, so the entry is "403".
        assertEquals("403" to "Jazz Swing", keypad.entry() to keypad.found())
        keypad.delete(1)
        assertEquals("40", keypad.entry())
    }

    @Test
    fun listsFollowEveryChangeTheirAdaptersReport() {
        val activity = startRadioTab()
        // the genre carousel's adapter, asked for its count before its genres are set
        val genres = GenreAdapter { _, _, _, _ -> }
        // With no genres set, the count is 0 rather than a failure.
        assertEquals(0, genres.itemCount)
        genres.genres = manager.genres
        assertEquals(4, genres.itemCount)

        // the channel list made of plain views
        val all = manager.channels!!
        val adapter = ChannelAdapter { _, _, _ -> }
        val widget = ChannelListWidget(activity).also { it.adapter = adapter }
        // Sets the list, sends one notification, runs a second of looper time, then checks that
        // the rows show exactly these lcns in order.
        fun update(channels: List<Channel>, notify: ChannelAdapter.() -> Unit) {
            adapter.channels = channels
            adapter.notify()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val row = widget.findViewById<LinearLayout>(R.id.channelList)
            assertEquals(channels.map { it.lcn }, (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.txtChannel).text.toString().toInt() })
        }
        update(all.take(5)) { notifyItemRangeInserted(0, 5) }
        // Five rows, then two more inserted at index 5, give seven.
        update(all.take(7)) { notifyItemRangeInserted(5, 2) }
        val changed = all.take(5) + all.takeLast(2)
        // The last two entries are replaced by the last two channels, reported as a change of rows
        // 5 and 6.
        update(changed) { notifyItemRangeChanged(5, 2) }
        val removed = changed.minus(changed[1])
        // Removing index 1 leaves six rows.
        update(removed) { notifyItemRangeRemoved(1, 1) }
        // The last of the six rows, index 5, is replaced by all[8] and reported as one changed
        // item.
        update(removed.dropLast(1) + all[8]) { notifyItemChanged(5) }
    }
}
