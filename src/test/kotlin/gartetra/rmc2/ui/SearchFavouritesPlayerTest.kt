/*
 * Runs the app's search, favourites and player screens end to end under Robolectric, checking what
 * each list, dialog, snackbar and saved setting shows after real taps. Each test starts from a
 * resumed MainActivity whose radio tab has finished loading, with the PlayerService bound. From
 * there the helpers switch tabs, read a RecyclerView as a list of strings, and open PlayerActivity
 * through the mini player. The fields main and playerIntent are shared between the helpers and the
 * tests. playerIntent is set only by openPlayer, so the result of the player screen can be fed
 * back to main only after a player was opened.
 */
package gartetra.rmc2.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.bindPlayerService
import gartetra.rmc2.radioLcns
import gartetra.rmc2.snapped
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.application.manager.SharedManager
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.player.PlayerService
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.activity.PlayerActivity
import gartetra.rmc2.ui.fragment.AbsFragment
import gartetra.rmc2.ui.fragment.ChooseMoodFragment
import gartetra.rmc2.ui.fragment.FavoriteFragment
import gartetra.rmc2.ui.fragment.RadioFragment
import gartetra.rmc2.ui.fragment.SearchFragment
import gartetra.rmc2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalTime
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp") // room for every row of the lists
class SearchFavouritesPlayerTest : LocalServerTest() {
    /**
     * Children come in layout order, which need not match adapter order, so callers that care
     * about order sort by adapter position.
     */
    private val ViewGroup.kids get() = (0 until childCount).map { getChildAt(it) }
    private val app get() = UnitedApp.getInstance()
    /**
     * A getter, so each use reads the app's current manager; the !! throws if the app has none
     * yet.
     */
    private val manager get() = app.manager!!
    private lateinit var main: MainActivity
    /**
     * Reading this before any openPlayer call throws UninitializedPropertyAccessException.
     */
    private lateinit var playerIntent: Intent

    @Before
    fun startApp() {
        // The real PlayerService, bound as RadioManager binds it (Robolectric does not bind services by itself).
        bindPlayerService()
        // setup() drives the activity through create, start and resume, so its fragments get
        // views.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are needed: the tab can be current before the manager has loaded
        // channels, and the helpers below read manager.channels.
        waitFor("the radio tab") { main.getCurrentFragment() is RadioFragment && manager.isLoadCompleted }
    }

    /**
     * first throws NoSuchElementException when no loaded channel has that lcn.
     */
    private fun channel(lcn: Int) = manager.channels!!.first { it.lcn == lcn }
    private fun text(id: Int, root: Activity = main) = root.findViewById<TextView>(id).text.toString()

    /**
     * reified lets the wait and the cast check the requested fragment type; the wait also needs
     * the view attached, since right after the click the old fragment can still be current.
     */
    private inline fun <reified F : AbsFragment> openTab(id: Int): F {
        main.findViewById<BottomNavigationView>(R.id.navigationView).findViewById<View>(id).performClick()
        waitFor("tab $id") { (main.getCurrentFragment() as? F)?.view?.isAttachedToWindow == true }
        return main.getCurrentFragment() as F
    }

    /** What a list shows, top to bottom: "[label]", "lcn name" or a name. */
    private fun rows(rv: RecyclerView) = rv.kids.sortedBy { rv.getChildAdapterPosition(it) }.map { v ->
        v.findViewById<TextView>(R.id.txtSeparator)?.let { "[${it.text}]" }
            ?: v.findViewById<TextView>(R.id.txtTitle)?.let { "${it.text}/${text(v, R.id.txtAuthor)}/${text(v, R.id.txtChannel)}" }
            ?: listOf(R.id.txtChannelLcn, R.id.txtChannelName).map { v.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }.joinToString(" ") { it.text }
    }.toList()
    /**
     * Returns the CharSequence as is; rows() embeds it in a string template, and other callers
     * call toString().
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text

    /**
     * A timeout of the wait is swallowed on purpose, so a mismatch fails in assertEquals, which
     * prints the expected and actual rows; the wait also needs animations to end so rows are read
     * in their final state.
     */
    private fun assertRows(expected: List<String>, rv: RecyclerView) {
        runCatching { waitFor("rows", 5) { rows(rv) == expected && !rv.isAnimating } }
        assertEquals(expected, rows(rv))
    }

    /**
     * Matches the channel name exactly and only among attached rows; rows without that view yield
     * null and are skipped, and first throws if nothing matches.
     */
    private fun tapRow(rv: RecyclerView, name: String) =
        rv.kids.first { it.findViewById<TextView>(R.id.txtChannelName)?.text?.toString() == name }.performClick()

    /**
     * Waiting for the artist's row to disappear tells that the list has switched from artists to
     * that artist's channels.
     */
    private fun pickArtist(query: String, artist: String) {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        main.findViewById<EditText>(R.id.editSearch).setText(query)
        waitFor("artist $artist") { rows(list).contains(artist) }
        tapRow(list, artist)
        // Without this wait the next query could be typed while the tap is still being handled.
        waitFor("the channels of $artist") { !rows(list).contains(artist) }
    }

    /**
     * Every chip must be a TextView, or the cast throws.
     */
    private fun chips() = main.findViewById<LinearLayout>(R.id.flexSearchResultsContainer).kids.map { (it as TextView).text.toString() }.toList()

    /**
     * Separator labels in the bracketed form rows() gives them, read from resources so the test
     * follows the app's strings.
     */
    private val star get() = "[${app.getString(R.string.artist_channels_label)}]"
    private val other get() = "[${app.getString(R.string.other_channels_label)}]"

    /** Plays [lcn] with [song] on air and taps the mini player of the radio tab: the player screen it opens. */
    private fun openPlayer(lcn: Int, song: CurrentSong?): PlayerActivity {
        // The channel is selected together with its genre, as the app's own selection is.
        manager.setSelectedChannel(channel(lcn).getGenre(), channel(lcn))
        waitFor("the player service") { manager.radioManager.service != null }
        // Setting the song on the service is what the player screen displays; null means nothing
        // is on air.
        manager.radioManager.service!!.currentSong = song
        main.findViewById<View>(R.id.viewMiniPlayer).performClick()
        // Robolectric records the start instead of launching the activity, so the intent is taken
        // from the shadow and built by hand below.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1040, started.requestCode)
        // Kept for receiveResult, which needs the same intent to route the player's result back to
        // main.
        playerIntent = started.intent
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started.intent).setup().get()
        // The favourite button belongs to the toolbar menu, so it exists only once the menu is
        // inflated.
        waitFor("the player menu") { player.findViewById<View>(R.id.btnFavorite) != null }
        return player
    }

    private fun tapStar(player: PlayerActivity, message: Int) {
        player.findViewById<View>(R.id.btnFavorite).performClick()
        // The snackbar text tells which way the toggle went, so a wrong message makes the wait
        // fail.
        waitFor("the snackbar") { player.findViewById<TextView>(R.id.snackbar_text)?.text == player.getString(message) }
    }

    /**
     * createdFromResId is Robolectric's record of the resource a drawable came from, so icons are
     * compared by resource id.
     */
    private fun starIcon(player: PlayerActivity) =
        shadowOf(player.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.btnFavorite).icon).createdFromResId

    private fun relatedShownWithin(player: PlayerActivity, seconds: Long): Boolean {
        // Advances the main looper clock and runs everything due in that time; the clock is not
        // reset, so calls add up, e.g. 9 s then 2 s reaches 11 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return player.findViewById<View>(R.id.containerRelated).visibility == View.VISIBLE
    }

    @Test
    fun searchTabPlaysAnArtistsChannelAndAMoodsChannel() {
        val search = openTab<SearchFragment>(R.id.nav_search)
        val edit = main.findViewById<EditText>(R.id.editSearch)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        edit.setText("MARCO")
        // The query is in capitals, yet both artists match; the shorter name comes first.
        assertRows(listOf("Marco Neri", "Marco Bellini Trio"), list)
        tapRow(list, "Marco Bellini Trio")
        // Tapping an artist lists its starred channels under one label and the rest under another.
        assertRows(listOf(star, "102 Star Legends", other, "401 Jazz Lounge", "402 Jazz Smooth"), list)
        tapRow(list, "Jazz Lounge")
        waitFor("Jazz Lounge selected") { manager.selectedChannel?.lcn == 401 }
        // Picking a channel clears the query and records the artist as a recent-term chip.
        assertEquals("", edit.text.toString())
        assertEquals(listOf("Marco Bellini Trio"), chips())

        // the moods of the current window (00-06, 06-12, 12-18, 18-24); a mood's channel plays
        val moods = manager.moodsWindows!![LocalTime.now().hour / 6].moods
        val moodViews = main.findViewById<LinearLayout>(R.id.moodContainer).kids.toList()
        assertEquals(moods.map { it.name }, moodViews.map { text(it, R.id.txtMoodDescription).toString() })
        moodViews[0].performClick()
        waitFor("the mood dialog") { search.childFragmentManager.fragments.any { it is ChooseMoodFragment && it.view?.isAttachedToWindow == true } }
        val dialogList = search.childFragmentManager.fragments.first { it is ChooseMoodFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // 401 is excluded because it is already selected, so selecting it again could not be told
        // apart.
        val pick = manager.channels!!.first { it.lcn in moods[0].channels && it.lcn != 401 }
        waitFor("the mood's channels") { rows(dialogList).contains("${pick.lcn} ${pick.name}") }
        tapRow(dialogList, pick.name)
        waitFor("the mood's channel selected, dialog closed") {
            manager.selectedChannel == pick && search.childFragmentManager.fragments.none { it is ChooseMoodFragment }
        }

        // back clears a query first
        edit.setText("zz")
        // With text in the field, back only clears it and leaves the search tab in place.
        main.onBackPressed()
        assertEquals("", edit.text.toString())
        assertTrue(main.getCurrentFragment() is SearchFragment)

        // a query whose results arrive after the tab was left: nothing crashes
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Collects anything reported to this thread's handler while the late results arrive; the
        // old handler comes back in finally even if a wait fails.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            edit.setText("elena")
            main.findViewById<View>(R.id.nav_radio).performClick()
            // Runs the tab switch at once, so the search fragment is already gone when its results
            // come in.
            main.supportFragmentManager.executePendingTransactions()
            waitFor("the search's results") { search.search?.isCompleted == true }
            // One more second of looper time lets any callbacks posted by the results run before
            // crashes is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun favouritesTabListsTheSongStarredInThePlayerAndLongPressRemovesIt() {
        openTab<FavoriteFragment>(R.id.nav_favorite)
        // The empty-state text is visible before anything has been starred.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.txtEmptyFavorites).visibility)
        openTab<RadioFragment>(R.id.nav_radio)
        val player = openPlayer(201, CurrentSong("Elena Rossi", "Luce del mattino"))
        tapStar(player, R.string.added_to_favorites)
        assertEquals(R.drawable.icon_star_fill, starIcon(player))
        player.finish()

        openTab<FavoriteFragment>(R.id.nav_favorite)
        assertEquals(View.GONE, main.findViewById<View>(R.id.txtEmptyFavorites).visibility)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        assertRows(listOf("Luce del mattino/Elena Rossi/Pop Now"), list)
        // A favourite's cover is the drawable of the channel it was starred on.
        assertEquals(R.drawable.channel_pop_now, shadowOf(list.getChildAt(0).findViewById<ImageView>(R.id.imgCover).drawable).createdFromResId)
        // A long press asks for confirmation, and only the positive button removes the song.
        list.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertRows(listOf(), list)
        assertTrue(manager.favoritesSongs.isEmpty())
    }

    @Test
    fun playerScreenShowsTheSongSharesItAndReturnsTheRelatedChannel() {
        val player = openPlayer(302, CurrentSong("Northbound", "Open Roads"))
        // The player screen shows the channel as "lcn - name".
        assertEquals("302 - Rock Alternative", text(R.id.txtChannel, player))
        assertEquals("Northbound", text(R.id.txtSong, player))
        assertEquals("Open Roads", text(R.id.txtAuthor, player))
        // no artwork: the channel's large icon
        assertEquals(R.drawable.channel_rock_alternative_large, shadowOf(player.findViewById<ImageView>(R.id.imgCover).drawable).createdFromResId)
        // Before any tap the button shows play.
        assertEquals(R.drawable.button_play, shadowOf(player.findViewById<ImageView>(R.id.btnPlay).drawable).createdFromResId)

        player.findViewById<View>(R.id.btnShare).performClick()
        // Sharing goes through a chooser, so the text is in the intent wrapped in EXTRA_INTENT.
        val share = shadowOf(player).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Open Roads\" di Northbound su Rock Alternative"))

        player.findViewById<View>(R.id.btnPlay).performClick()
        // The tap only asks the service to play, which marks the current song as loading.
        waitFor("play asked of the player") { manager.radioManager.service!!.currentSong!!.loading }

        // the related channel (302 has only 301) shows after 10 s; opening it returns it and the main screen plays it
        assertFalse(relatedShownWithin(player, 9))
        assertTrue(relatedShownWithin(player, 2))
        assertEquals("Ascolta anche Rock Classic", text(R.id.txtRelatedChannel, player))
        player.findViewById<View>(R.id.btnOpenRelated).performClick()
        assertTrue(player.isFinishing)
        // Robolectric does not deliver results by itself, so the player's result code and intent
        // are handed to main here.
        shadowOf(main).receiveResult(playerIntent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        waitFor("Rock Classic selected") { manager.selectedChannel?.lcn == 301 }
        // the radio tab shows it: Rock centred, its channels listed, Rock Classic centred
        waitFor("the radio tab on Rock Classic") {
            // Index 2 is where Rock sits among the genres, and 0 is the first of its channels,
            // Rock Classic.
            main.snapped(R.id.recyclerView) == 2 && main.radioLcns() == listOf(301, 302, 303) && main.snapped(R.id.recyclerViewChannels) == 0
        }
    }

    @Test
    fun searchOrdersArtistsShorterFirstAndListsStarChannelsFirst() {
        openTab<SearchFragment>(R.id.nav_search)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        main.findViewById<EditText>(R.id.editSearch).setText("e")
        // Shorter names come first; equal lengths, such as Blue Harbor and Elena Rossi with 11
        // characters each, come out in alphabetical order.
        assertRows(listOf("Marco Neri", "Blue Harbor", "Elena Rossi", "Giulia Ferri", "The Silver Lines", "Marco Bellini Trio", "Luna Park Orchestra"), list)
        tapRow(list, "Luna Park Orchestra")
        assertRows(listOf(star, "102 Star Legends", other, "203 Pop Dance", "403 Jazz Swing"), list)
        pickArtist("north", "Northbound")
        // Northbound has no starred channel, so the list has no labels.
        assertRows(listOf("302 Rock Alternative", "303 Rock Ballads"), list)
    }

    @Test
    fun recentTermsKeepTheFiveNewestAndAChipSearchesAgain() {
        openTab<SearchFragment>(R.id.nav_search)
        val artists = listOf("Elena Rossi", "Northbound", "Marco Neri", "Blue Harbor", "Giulia Ferri", "The Silver Lines")
        // Six different artists against a limit of five: the oldest chip is dropped, and the
        // newest, The Silver Lines, stays.
        artists.forEach { pickArtist(it.lowercase(), it) }
        pickArtist("elena", "Elena Rossi") // again: no new chip
        assertEquals(5, chips().size)
        assertTrue("The Silver Lines" in chips())
        // A new SharedManager loads the saved settings, which proves the terms were written out
        // and not only kept in memory.
        assertEquals(chips().toSet(), SharedManager().apply { loadSettings(app) }.searchTerms)

        main.findViewById<EditText>(R.id.editSearch).setText("")
        // With an empty query the chips come back.
        waitFor("the chips") { main.findViewById<View>(R.id.flexSearchResultsContainer).visibility == View.VISIBLE }
        // A tap on a chip puts its text into the field and searches again.
        main.findViewById<LinearLayout>(R.id.flexSearchResultsContainer).kids.first { (it as TextView).text == "The Silver Lines" }.performClick()
        assertEquals("The Silver Lines", main.findViewById<EditText>(R.id.editSearch).text.toString())
        assertRows(listOf(star, "101 Star Hits", other, "301 Rock Classic", "302 Rock Alternative"), main.findViewById(R.id.recyclerView))
    }

    @Test
    fun relatedPopupShowsAtMostOncePerGenreInTwoHours() {
        // The map is the live one inside the manager, so writing to it sets when each genre last
        // showed the popup.
        val cookies = manager.sharedManager.lastCookiesShown
        // 90 minutes ago is inside the two-hour limit, so no popup even after 12 s.
        cookies["Rock"] = SharedManager.TimeStamp.getInstance(Date(System.currentTimeMillis() - 90 * 60_000))
        var player = openPlayer(301, CurrentSong("Northbound", "Open Roads"))
        assertFalse(relatedShownWithin(player, 12))
        player.finish()

        // 121 minutes ago is past the limit, so the popup shows within 11 s.
        cookies["Rock"] = SharedManager.TimeStamp.getInstance(Date(System.currentTimeMillis() - 121 * 60_000))
        player = openPlayer(302, CurrentSong("Northbound", "Open Roads"))
        assertTrue(relatedShownWithin(player, 11))
        player.finish()

        // the new time is saved beside the last channel, both readable after a restart
        val saved = SharedManager().apply { loadSettings(app) }
        // Showing the popup saved a new time for Rock, within the last minute.
        assertTrue(Date().time - saved.lastCookiesShown["Rock"]!!.getDate().time < 60_000)
        assertEquals(302, saved.lastChannel?.lcn)
        // Right after the popup was shown, another Rock channel gets none, even with nothing on
        // air.
        player = openPlayer(301, null)
        assertFalse(relatedShownWithin(player, 12))
    }

    @Test
    fun favouriteToggleUndoAndRemovalKeepTheRightSongs() {
        val player = openPlayer(101, CurrentSong("Giulia Ferri", "Aria"))
        tapStar(player, R.string.added_to_favorites)
        // Undo in the snackbar removes the song that was just added, and the star goes back to its
        // border icon.
        player.findViewById<View>(R.id.snackbar_action).performClick()
        waitFor("the undo") { manager.favoritesSongs.isEmpty() }
        assertEquals(R.drawable.icon_star_border, starIcon(player))
        tapStar(player, R.string.added_to_favorites)
        player.finish()
        // Added through the shared manager directly, not through the player screen.
        listOf("Blu", "Cielo").forEach { manager.sharedManager.toggleFavorite(app, channel(402), CurrentSong("Blue Harbor", it)) }

        openTab<FavoriteFragment>(R.id.nav_favorite)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        assertRows(listOf("Aria/Giulia Ferri/Star Hits", "Blu/Blue Harbor/Jazz Smooth", "Cielo/Blue Harbor/Jazz Smooth"), list)
        // Rows are sorted by adapter position so that a row index means the row shown at that
        // place.
        fun remove(row: Int, answer: Int) {
            list.kids.sortedBy { list.getChildAdapterPosition(it) }.elementAt(row).performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        }
        // The negative answer keeps the song; then Aria, still at index 0, is removed.
        remove(1, DialogInterface.BUTTON_NEGATIVE)
        remove(0, DialogInterface.BUTTON_POSITIVE)
        assertRows(listOf("Blu/Blue Harbor/Jazz Smooth", "Cielo/Blue Harbor/Jazz Smooth"), list)
        remove(0, DialogInterface.BUTTON_POSITIVE)
        assertRows(listOf("Cielo/Blue Harbor/Jazz Smooth"), list)
        // The removals are saved: after a reload only Cielo is left.
        assertEquals(listOf("Cielo"), SharedManager().apply { loadSettings(app) }.favorites.map { it.title })
    }
}
