/*
 * Drives the radio player end to end under Robolectric against the local test server. Each
 * playback test starts MainActivity and waits for the configuration to load. It then selects a
 * channel by lcn, which binds one PlayerService per test and feeds it the start intents. The song
 * on air is checked through the service, the mini player views, the notification shadow, recorded
 * song listeners and media-session fields read by reflection. SongParser and the iTunes lookup are
 * also tested apart from the service: a worker thread reads a stream through the parser's own ICY
 * data source.
 */
package gartetra.rmc2.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.session.ISessionCallback
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSpec
import gartetra.rmc2.LocalServerTest
import gartetra.rmc2.bindPlayerService
import gartetra.rmc2.playerStarts
import gartetra.rmc2.ConfigKey
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.itunes.iTunesController
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.startLocalServer
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.activity.PlayerActivity
import gartetra.rmc2.ui.fragment.RadioFragment
import gartetra.rmc2.waitFor
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Jobs 4 and 5: playback from the local ICY stream, the song on air with its iTunes artwork, the mini player. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : LocalServerTest() {
    companion object {
        /**
         * Root of the local test server; the stream and artwork paths are appended to it.
         */
        private const val BASE = "http://127.0.0.1:8765"
        /** default.txt, the playlist of the channels without one of their own: artist to (title, artwork). */
        private val DEFAULT_PLAYLIST = mapOf("Elena Rossi" to ("Luce del mattino" to "$BASE/art/orizzonti.png"),
            "The Silver Lines" to ("Paper Moonlight" to "$BASE/art/northern_skies.png"))
    }

    /**
     * Read through the singleton on every access, so it always gives the instance of the running
     * test.
     */
    private val app get() = UnitedApp.getInstance()
    /**
     * Throws if the application has not created its manager yet, so use it only after startApp.
     */
    private val manager get() = app.manager!!
    /**
     * Null until the first select; it is cached there so later selects in the same test reuse one
     * binding instead of binding again.
     */
    private var service: PlayerService? = null

    /** Records what a song listener is told. */
    private class Recorder : OnSongStateChanged {
        /**
         * Synchronized because the test thread polls these lists through waitFor while the
         * player's callbacks append to them.
         */
        val songs: MutableList<CurrentSong?> = Collections.synchronizedList(mutableListOf())
        val states: MutableList<Boolean> = Collections.synchronizedList(mutableListOf())
        val progress: MutableList<Pair<Int, Int>> = Collections.synchronizedList(mutableListOf())
        override fun onSongChanged(song: CurrentSong?) { songs += song }
        override fun onPlayerStateChanged(playing: Boolean) { states += playing }
        /**
         * Each tick is stored as (progress, maxProgress).
         */
        override fun onDurationStateChanged(progress: Int, maxProgress: Int) { this.progress += progress to maxProgress }
    }

    private fun startApp(): MainActivity {
        // setup() runs create, start and resume before the tab and the configuration are awaited.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // select reads manager.channels and manager.genres, so both the radio tab and a completed
        // load are needed first.
        waitFor("the radio tab") { activity.getCurrentFragment() is RadioFragment && manager.isLoadCompleted }
        return activity
    }

    /** Selects channel [lcn] as the radio tab does, then plays the host's part: PlayerService created, started, bound. */
    private fun select(lcn: Int): PlayerService {
        // Created first: create() idles the main looper, where the binding answer waits.
        val service = service ?: bindPlayerService().also { service = it }
        // first throws if no configured channel has this lcn.
        val channel = manager.channels!!.first { it.lcn == lcn }
        // The genre is found by the channel's genre name, and the selection is stored in the
        // manager before any start command reaches the service.
        manager.setSelectedChannel(manager.genres!!.first { it.name == channel.genre }, channel)
        // Each start intent is delivered with flags 0 and startId 1.
        playerStarts().forEach { service.onStartCommand(it, 0, 1) }
        return service
    }

    /**
     * Reads a text view of the mini player; throws if the mini player is not inflated.
     */
    private fun MainActivity.text(id: Int) = viewMiniPlayer!!.findViewById<TextView>(id).text.toString()

    /** The text shared by the chooser the last tap started. */
    private fun MainActivity.sharedText(): String? {
        // nextStartedActivity takes the intent off the shadow's queue, so each share tap needs its
        // own call.
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, so the text is read from that inner
        // intent.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    /** Runs main-looper tasks one at a time until [done], so nothing posted after that point runs. */
    private fun stepUntil(done: () -> Boolean) {
        var tasks = 0
        while (!done()) {
            // Caps the run at 10 000 tasks, so a condition that never comes true fails the test
            // instead of hanging it.
            assertTrue("too many tasks", ++tasks < 10_000)
            // runOneTask runs only the head of the queue, unlike idle(), which would also run
            // everything posted behind it.
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
    }

    @Test
    fun selectingAChannelPlaysItsStreamAndEveryListenerGetsTheSongWithItsArtwork() {
        val activity = startApp()
        val service = select(202) // Pop 90: no metadataFormat, so the default one

        // A non-null artwork shows that the iTunes lookup has finished and been merged into the
        // song.
        waitFor("a song with its iTunes artwork") { service.currentSong?.artwork != null }
        val song = service.currentSong!!
        // The parsed artist must be a key of the default playlist, and its title and artwork must
        // match that entry; an unknown artist gives null and fails.
        assertEquals(DEFAULT_PLAYLIST[song.artist], song.title to song.artwork)
        // The mini player shows the artist in txtSong and the title in txtChannel.
        assertEquals(song.artist, activity.text(R.id.txtSong))
        assertEquals(song.title, activity.text(R.id.txtChannel))
        assertEquals(song.artwork, activity.viewMiniPlayer!!.currentArtWork)

        activity.viewMiniPlayer!!.performClick()
        // Tapping the mini player starts PlayerActivity, which is built here from the started
        // intent.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val now = service.currentSong!! // a new title may be on air by now
        assertEquals(now.artist, player.findViewById<TextView>(R.id.txtSong).text.toString())
        assertEquals(now.title, player.findViewById<TextView>(R.id.txtAuthor).text.toString())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the notification") {
            // currentSong is read again on every poll, because the title on air can change while
            // the test waits.
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == service.currentSong?.title }
        }
        // The framework MediaController that the session's controller reads through reaches no session under Robolectric.
        val metadata = ReflectionHelpers.getField<MediaMetadataCompat>(
            ReflectionHelpers.getField(service.radioPlayer!!.shoutCastPlayer.mediaSession, "mImpl"), "mMetadata")
        // The title stored in the compat session's implementation must match the song on air.
        assertEquals(service.currentSong!!.title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    }

    @Test
    fun miniPlayerShowsTheChannelWhileLoadingThenTheSongTogglesPlaybackAndShares() {
        val activity = startApp()
        // Registered before select so it also receives the loading song that the binding hands
        // out.
        val first = Recorder().also { manager.radioManager.registerSongListener(it) }
        val service = select(202)
        val channel = manager.selectedChannel!!
        val appUrl = app.getConfigurationValue<String>(ConfigKey.ApplicationAppStoreURL)

        // Stopping at the first song means no stream title has arrived yet, so txtChannel still
        // shows the channel's name.
        stepUntil { first.songs.isNotEmpty() } // the binding: the loading song, before any stream title
        assertEquals(channel.name, activity.text(R.id.txtChannel))
        activity.viewMiniPlayer!!.findViewById<ImageButton>(R.id.btnShare).performClick()
        // While loading, the shared text is the channel form: name, lcn as text, genre and the
        // store URL.
        assertEquals(app.getString(R.string.share_channel, channel.name, "202", "Pop", appUrl), activity.sharedText())

        waitFor("the song") { activity.text(R.id.txtSong).isNotEmpty() && service.isPlaying() }
        val song = service.currentSong!!
        activity.viewMiniPlayer!!.findViewById<ImageButton>(R.id.btnShare).performClick()
        // Once a song is on air, the song form is used: title and artist come before the channel's
        // fields.
        assertEquals(app.getString(R.string.share_song, song.title, song.artist, channel.name, "202", "Pop", appUrl), activity.sharedText())

        val playPause = activity.viewMiniPlayer!!.findViewById<ImageButton>(R.id.btnPlayPause)
        val exo = service.radioPlayer!!.shoutCastPlayer.player
        playPause.performClick()
        // The click sets playWhenReady at once, but the icon changes later on the looper, so it is
        // awaited.
        assertFalse(exo.playWhenReady)
        waitFor("the play icon") { shadowOf(playPause.drawable).createdFromResId == R.drawable.button_play }
        playPause.performClick()
        assertTrue(exo.playWhenReady)
        waitFor("the pause icon") { shadowOf(playPause.drawable).createdFromResId == R.drawable.button_pause }
    }

    @Test
    fun notificationPauseButtonPausesWhileTheStreamIsStillBuffering() {
        startApp()
        val exo = select(202).radioPlayer!!.shoutCastPlayer.player
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Finds the notification action whose pending intent carries the player's pause action;
        // null until a notification shows it.
        fun pauseButton() = notifications.allNotifications.flatMap { it.actions?.toList().orEmpty() }
            .firstOrNull { shadowOf(it.actionIntent).savedIntent.action == "com.google.android.exoplayer.pause" }
        stepUntil { pauseButton() != null } // the local stream comes in real time: seconds before READY
        shadowOf(Looper.getMainLooper()).idle() // the rest of the start, the service's binding included
        // Still buffering here, so the pause tested below reaches a player that has not started
        // playing.
        assertEquals(Player.STATE_BUFFERING, exo.playbackState)
        // Sending the pending intent delivers the pause the way a tap on the notification does.
        pauseButton()!!.actionIntent.send()
        waitFor("paused from the notification") { !exo.playWhenReady }
    }

    @Test
    fun listenersRegisteredBeforeBindingAreQueuedAndReplayedLaterOnesGetTheSongAtOnce() {
        startApp()
        val radio = manager.radioManager
        val early = Recorder().also { radio.registerSongListener(it) }
        // Added and removed before the binding, so it must receive nothing, including the queued
        // replay.
        val removed = Recorder().also { radio.registerSongListener(it); radio.removeSongListener(it) }
        val service = select(202)

        waitFor("the replay to the queued listener") { early.songs.isNotEmpty() }
        // The replay starts with a not-playing state and a song marked as loading.
        assertFalse(early.states.first())
        assertTrue(early.songs.first()!!.loading)
        waitFor("a song") { service.currentSong?.artist != null }
        // The last song given to the early listener is the same instance as the service's current
        // song.
        assertTrue(early.songs.last() === service.currentSong)

        val late = Recorder().also { radio.registerSongListener(it) }
        // A listener added after a song exists gets exactly one song and one state, at once and
        // without waiting.
        assertEquals(listOf(service.currentSong), late.songs)
        assertEquals(listOf(service.isPlaying()), late.states)
        assertTrue(removed.songs.isEmpty() && removed.states.isEmpty())
        // SongProgress: a song without a duration, and each tick of one with a duration, report (-1, -1).
        waitFor("a progress tick") { early.progress.size > 2 }
        assertTrue(early.progress.toList().all { it == -1 to -1 })
    }

    /** The first song SongParser makes, by [format], of the titles of [stream], read through its own ICY data source. */
    private fun firstSong(stream: String, format: String?): CurrentSong {
        // compareAndSet keeps only the first parsed song and ignores every later title.
        val song = AtomicReference<CurrentSong>()
        val parser = SongParser(app) { song.compareAndSet(null, it) }.apply { metaDataFormat = format }
        // The data source comes from the parser's factory, so the ICY titles of the stream reach
        // the parser.
        val source = parser.icyHttpDataSourceFactory.createDataSource()
        val reader = thread {
            source.open(DataSpec(Uri.parse("$BASE/stream/$stream")))
            val buffer = ByteArray(4096)
            // The loop body is empty; reading stops once a song exists or the stream ends.
            while (song.get() == null && source.read(buffer, 0, buffer.size) != C.RESULT_END_OF_INPUT) Unit
            source.close()
        }
        waitFor("a song from $stream") { song.get() != null }
        // The join makes sure the source is closed before the song is returned.
        reader.join()
        return song.get()
    }

    @Test
    fun songParserMapsTheTitleFieldsByTheFormatAndComputesTheEndTime() {
        startApp()
        // The custom format puts the title first and the artist second, split by a tilde.
        val custom = firstSong("rock-classic", "[trackTitle]~[artistName]")
        assertEquals("Highway Lights" to "The Silver Lines", custom.title to custom.artist)
        assertNull(custom.album)
        assertFalse(custom.failedToLoad)

        val full = firstSong("pop-90", null) // default.txt, default format
        assertEquals(listOf("Elena Rossi", "Luce del mattino", "Orizzonti", "2019", "ITA561900101"),
            listOf(full.artist, full.title, full.album, full.year, full.isrc))
        // The duration is in milliseconds: 225 000 is 3 min 45 s.
        assertEquals(225_000L, full.duration)
        assertTrue(Math.abs(full.startTime!!.time - System.currentTimeMillis()) < 60_000)
        // The end time is the start plus the duration, so the end time is 225 000 ms after the
        // start time.
        assertEquals(full.startTime!!.time + 225_000L, full.endTime!!.time)

        val noStart = firstSong("jazz-smooth", manager.channels!!.first { it.lcn == 402 }.metadataFormat)
        assertEquals(365_000L, noStart.duration)
        // A duration without a start time leaves both the start and the end time null.
        assertNull(noStart.startTime ?: noStart.endTime)
    }

    @Test
    fun titlesWithoutArtistOrTitleBecomeTheFailedLoadSongOfTheChannel() {
        startApp()
        val jingle = firstSong("jingle", null)
        // A title with no fields to map gives a failed-load song with no title.
        assertTrue(jingle.failedToLoad && jingle.title == null)
        val noArtist = firstSong("rock-classic", "[trackTitle]")
        // A format that maps only the title leaves the artist null, which also marks the song as
        // failed.
        assertTrue(noArtist.failedToLoad && noArtist.artist == null)

        val songs = Collections.synchronizedList(mutableListOf<CurrentSong?>())
        // A RadioPlayer built outside the service; its song callback appends every report.
        val radioPlayer = RadioPlayer(app, { songs += it }, {})
        // A copy of Pop 90 whose stream is redirected to the jingle stream.
        val channel = manager.channels!!.first { it.lcn == 202 }.copy(streamURL = "$BASE/stream/jingle")
        radioPlayer.playChannel(app, manager.genres!!.first { it.name == "Pop" }, channel)
        // The check uses the second report, songs[1], as the failed-load song of the channel.
        waitFor("the failed-load song") { songs.size > 1 }
        radioPlayer.destroy()
        // The failed song has the genre name as artist and the channel name as title; data is
        // copied from the actual song so it drops out of the comparison.
        assertEquals(CurrentSong("Pop", "Pop 90", failedToLoad = true, data = songs[1]!!.data), songs[1])
    }

    @Test
    fun noITunesResultOrAnITunesErrorLeavesTheSongAsParsed() {
        startApp()
        val songs = mutableListOf<CurrentSong>()
        val unknown = CurrentSong("Marco Neri", "Strade di città")
        iTunesController(app).getSongFromITunes(unknown) { songs += it }
        waitFor("the empty answer") { songs.size == 1 }
        // An empty iTunes answer hands back the very same instance, unchanged.
        assertSame(unknown, songs[0])

        // Stopping the server makes the lookup fail; the finally block restarts it so later
        // requests reach it again.
        server.stop()
        try {
            val known = CurrentSong("Elena Rossi", "Luce del mattino")
            iTunesController(app).getSongFromITunes(known) { songs += it }
            waitFor("the failed call") { songs.size == 2 }
            assertSame(known, songs[1])
            // After the failed call the artwork stays null.
            assertNull(known.artwork)
        } finally {
            server = startLocalServer()
        }
    }

    @Test
    fun skippingWrapsAtBothEndsOfTheGenre() {
        startApp()
        val service = select(303) // Rock Ballads, the last of Rock (301, 302, 303)
        val shoutCast = service.radioPlayer!!.shoutCastPlayer
        val session = shoutCast.mediaSession.controller
        val skips = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        // Waits until the session advertises at least one of the two skip actions.
        waitFor("the session's skip actions") { (session.playbackState?.actions ?: 0L) and skips != 0L }
        // On the last channel of the genre the session offers only previous, not next.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, session.playbackState.actions and skips)

        // A controller's command as the system delivers it to the session (transport controls reach none under Robolectric).
        ReflectionHelpers.getField<ISessionCallback>(shoutCast.mediaSession.mediaSession, "mCbStub").onPrevious(app.packageName, 0, 0)
        // Previous from 303 goes to 302.
        waitFor("the previous channel") { manager.selectedChannel!!.lcn == 302 }
        // Android Auto's skip buttons (MediaBrowser) move by one whatever the session allows.
        shoutCast.onPlayerPositionChanged!!(+1)
        shoutCast.onPlayerPositionChanged!!(+1)
        // From 302, +1 goes to 303 and a second +1 wraps to 301, the first channel of the genre.
        assertEquals(301, manager.selectedChannel!!.lcn)
        shoutCast.onPlayerPositionChanged!!(-1)
        // From 301, -1 wraps back to 303.
        assertEquals(303, manager.selectedChannel!!.lcn)
    }
}
