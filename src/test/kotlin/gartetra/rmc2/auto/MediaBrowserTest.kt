/*
 * Drives the app's media browser service for Android Auto against the local server. startBrowser
 * binds a real PlayerService and then the MediaBrowser service into the app as the system would;
 * connect acts as the car's MediaBrowserCompat; send delivers controller commands straight to the
 * player's media session callback and returns the channel then selected. Tests cover the root
 * listing, playing by media id and by search, skipping within a genre, the favourite action, a
 * root request made before loading ends and a voice search intent. Played channels are read from
 * the PlayerService start intents the app sent.
 */
package gartetra.rmc2.auto

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.media.session.ISessionCallback
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import androidx.media.MediaBrowserServiceCompat
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.bindPlayerService
import gartetra.rmc2.playerStarts
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.auto.service.MediaBrowser
import gartetra.rmc2.model.Channel
import gartetra.rmc2.player.PlayerService
import gartetra.rmc2.ui.activity.PlayerActivity
import gartetra.rmc2.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest : LocalServerTest() {
    /**
     * Getters, since app.onCreate replaces the manager during some tests.
     */
    private val app get() = UnitedApp.getInstance()
    private val manager get() = app.manager!!
    private lateinit var player: PlayerService
    private lateinit var browser: MediaBrowser

    /** The host's part of binding: bindService(PlayerService) connects to this PlayerService. */
    private fun bindPlayer() {
        player = bindPlayerService()
    }

    /** Android creates the browser service once the configuration is loaded; it takes the player's media session. */
    private fun startBrowser() {
        waitFor("the configuration") { manager.isLoadCompleted }
        bindPlayer()
        // create() runs the service's onCreate; its binder is then registered for
        // SERVICE_INTERFACE so MediaBrowserCompat.connect reaches this instance.
        browser = Robolectric.buildService(MediaBrowser::class.java).create().get()
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(ComponentName(app, MediaBrowser::class.java))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, browser.onBind(bind))
        // The session token appears once the service has taken the player's media session.
        waitFor("the media session") { browser.sessionToken != null }
    }

    /** The car: a MediaBrowserCompat connected to the service. */
    private fun connect(): MediaBrowserCompat {
        var connected = false
        // Only onConnected is handled and no root hints are sent.
        val client = MediaBrowserCompat(app, ComponentName(app, MediaBrowser::class.java),
            object : MediaBrowserCompat.ConnectionCallback() { override fun onConnected() { connected = true } }, null)
        client.connect()
        waitFor("the connection") { connected }
        return client
    }

    /** Every answer the service sends for [parent]. */
    private fun MediaBrowserCompat.subscribeTo(parent: String) = mutableListOf<List<MediaItem>>().also { answers ->
        subscribe(parent, object : MediaBrowserCompat.SubscriptionCallback() {
            // Each onChildrenLoaded appends a list, so a later refresh of the same parent shows as
            // a further entry.
            override fun onChildrenLoaded(parentId: String, children: List<MediaItem>) { answers += children }
        })
        waitFor("the children of $parent") { answers.isNotEmpty() }
    }

    /**
     * A controller's command as the system delivers it to the media session (its ISessionCallback); under
     * Robolectric a MediaController's transport controls reach no session. Returns the selected channel.
     */
    private fun send(command: ISessionCallback.() -> Unit): Int? {
        // mCbStub is the framework MediaSession's callback binder; calling it is what a
        // controller's remote call would do.
        ReflectionHelpers.getField<ISessionCallback>(player.radioPlayer!!.shoutCastPlayer.mediaSession.mediaSession, "mCbStub").command()
        // The session hands the command to the main looper, so idling runs it before the selected
        // channel is read.
        shadowOf(Looper.getMainLooper()).idle()
        return manager.selectedChannel?.lcn
    }

    /**
     * Search with no extras, as a voice request would send.
     */
    private fun search(query: String) = send { onPlayFromSearch(app.packageName, 0, 0, query, null) }

    /**
     * single() fails when the intent carries no Channel or more than one.
     */
    private val Intent.lcn get() = extras!!.run { keySet().map { get(it) }.filterIsInstance<Channel>().single().lcn }

    @Test
    fun rootListsTheGenresChannelsAndAPickedChannelPlays() {
        startBrowser()
        val client = connect()
        val hints = client.extras!!
        // The connection extras advertise search support and a content style for browsable and
        // playable items.
        assertTrue(hints.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        assertEquals(2, hints.getInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"))
        assertEquals(2, hints.getInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"))

        val items = client.subscribeTo(client.root).single()
        // The root holds the first genre's channels, each titled with its lcn and name.
        assertEquals(listOf("101 Star Hits", "102 Star Legends", "103 Star Italia"), items.map { it.description.title.toString() })
        assertTrue(items.all { it.isPlayable && it.description.subtitle == "Star" && it.description.iconBitmap != null })

        val legends = items[1]
        // The item's extras are passed back as a controller would return them.
        assertEquals(102, send { onPlayFromMediaId(app.packageName, 0, 0, legends.mediaId, legends.description.extras) })
        val start = playerStarts().last()
        assertEquals(102, start.lcn)
        // The start intent is handed to the service by hand, since Robolectric does not start
        // services itself.
        player.onStartCommand(start, 0, 1)
        waitFor("the song on air") { player.currentSong?.title != null && player.isPlaying() }
        // a controller that sends the media id alone
        assertEquals(103, send { onPlayFromMediaId(app.packageName, 0, 0, items[2].mediaId, null) })
    }

    @Test
    fun playFromSearchTakesTheLastOrFirstChannelThenNameArtistAndGenre() {
        startBrowser()
        // With no saved last channel an empty query gives the first channel, 101.
        assertEquals(101, search(""))
        // A channel name gives that channel; an artist or a genre gives one of the matching
        // genre's channels.
        assertEquals(403, search("metti Jazz Swing"))
        assertTrue(search("qualcosa dei Northbound") in listOf(302, 303))
        assertTrue(search("Pop stasera") in listOf(201, 202, 203))
        var searched = false
        // Either callback ends the wait; the search also selects one of the Jazz channels.
        connect().search("Jazz stasera", null, object : MediaBrowserCompat.SearchCallback() {
            override fun onError(query: String, extras: Bundle?) { searched = true }
            override fun onSearchResult(query: String, extras: Bundle?, items: List<MediaItem>) { searched = true }
        })
        waitFor("the search") { searched }
        assertTrue(manager.selectedChannel!!.lcn in listOf(401, 402, 403))
        // Each of the five searches sent one start intent.
        assertEquals(5, playerStarts().size)

        val last = manager.selectedChannel!!.lcn
        // After a restart the empty query returns the channel last selected.
        app.onCreate()
        startBrowser()
        assertEquals(last, search(""))
    }

    @Test
    fun rootAskedBeforeLoadingCompletesIsAnsweredWhenItDoes() {
        waitFor("the first load") { manager.isLoadCompleted } // else it would complete into the new manager
        app.onCreate()
        // The new configuration manager, started first, has read before the service starts its own load.
        val readBy = System.nanoTime() + 20_000_000_000L
        // Busy-waits without pumping the looper, so the new manager cannot finish its load
        // meanwhile.
        while (app.getConfigurationValue<Any>("Genres") == null) assertTrue("the new configuration", System.nanoTime() < readBy)
        // Android creates the service and then asks for the root, the configuration still loading.
        val browser = Robolectric.buildService(MediaBrowser::class.java).get().apply { onCreate() }
        // Result's constructor is not public, so it is built by reflection for the root_id parent.
        val result = ReflectionHelpers.callConstructor(MediaBrowserServiceCompat.Result::class.java,
            ReflectionHelpers.ClassParameter.from(Any::class.java, "root_id")) as MediaBrowserServiceCompat.Result<List<MediaItem>>
        fun sent() = ReflectionHelpers.getField<Boolean>(result, "mSendResultCalled")
        browser.onLoadChildren("root_id", result)
        assertFalse(manager.isLoadCompleted)
        // The answer is detached and not yet sent while loading is still running.
        assertTrue(ReflectionHelpers.getField<Boolean>(result, "mDetachCalled"))
        assertFalse(sent())
        waitFor("the answer") { sent() }
        val end = System.nanoTime() + 2_000_000_000L
        // Two more seconds let both loads finish before the test ends.
        waitFor("both loads (the app's and the browser's)") { System.nanoTime() > end }
    }

    @Test
    fun skipMovesWithinTheGenreAndWraps() {
        startBrowser()
        // Rock Ballads is 303, the genre's last channel, so next wraps to 301, previous wraps back
        // to 303 and then moves to 302.
        assertEquals(303, search("Rock Ballads"))
        assertEquals(301, send { onNext(app.packageName, 0, 0) })
        assertEquals(303, send { onPrevious(app.packageName, 0, 0) })
        assertEquals(302, send { onPrevious(app.packageName, 0, 0) })
    }

    @Test
    fun favouriteActionTogglesTheSongOnAirAndRefreshesTheFavourites() {
        startBrowser()
        // The favourites parent answers first with an empty list.
        val favourites = connect().subscribeTo("favorite_id")
        assertEquals(listOf(emptyList<MediaItem>()), favourites)
        search("Jazz Swing")
        player.onStartCommand(playerStarts().single(), 0, 1)
        waitFor("the song on air") { player.currentSong?.title != null }

        // The custom action adds the song on air to the favourites, and the second call removes
        // it.
        send { onCustomAction(app.packageName, 0, 0, MediaBrowser.CUSTOM_ACTION_MANAGE_FAVORITE, null) }
        assertEquals(player.currentSong!!.title, manager.favoritesSongs.single().title)
        // The refresh arrives as a second answer to the same subscription.
        waitFor("the favourites refreshed") { favourites.size == 2 }
        send { onCustomAction(app.packageName, 0, 0, MediaBrowser.CUSTOM_ACTION_MANAGE_FAVORITE, null) }
        assertEquals(emptyList<Any>(), manager.favoritesSongs)
    }

    @Test
    fun voiceSearchIntentSelectsAndPlaysTheMatchingChannel() {
        waitFor("the configuration") { manager.isLoadCompleted }
        bindPlayer()
        Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Rock Classic")).setup()
        // The activity handles the search intent during setup, selecting the channel and sending
        // exactly one start intent.
        assertEquals(301, manager.selectedChannel?.lcn)
        assertEquals(listOf(301), playerStarts().map { it.lcn })
    }
}
