/*
 * Runs radio playback in a bound Android service that can move into the foreground. A RadioPlayer
 * built in onCreate reports song and play-state changes through two lambdas, which cache the
 * current song and fan the events out to registered OnSongStateChanged listeners. SongProgress
 * fans out progress updates the same way. Callers use startService, which passes a Genre and
 * Channel as extras so onStartCommand can start playing, and they bind to reach the instance
 * through PlayerBinder. Notification callbacks move the service into or out of the foreground, and
 * task removal or dismissal stops it.
 */
package gartetra.rmc2.player

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.os.Parcelable
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.ui.PlayerNotificationManager

import gartetra.rmc2.application.SongProgress
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.model.Genre

/**
 * Service client for the player.
 */
class PlayerService : Service(), PlayerNotificationManager.NotificationListener {
    private val binder = PlayerBinder()
    var radioPlayer: RadioPlayer? = null
    /**
     * The list allows duplicates, so a listener added twice is called twice per event, and remove
     * drops only one copy.
     */
    private var listeners = mutableListOf<OnSongStateChanged>()
    /**
     * Whatever progress and maximum SongProgress reports is forwarded unchanged to every listener.
     */
    private val songProgress = SongProgress { progress, maxProgress ->
        listeners.forEach {
            it.onDurationStateChanged(progress, maxProgress)
        }
    }
    private var channel: Channel? = null
    private var genre: Genre? = null
    var currentSong: CurrentSong? = null

    /**
     * Returns false both before a player exists and while it is stopped.
     */
    fun isPlaying() = radioPlayer?.isPlaying == true

    /**
     * After adding the batch, the state and song are replayed to all listeners, so ones registered
     * earlier get repeat calls.
     */
    fun fillQueue(queue: List<OnSongStateChanged>) {
        listeners.addAll(queue)
        onSongStateChanged(radioPlayer?.isPlaying == true)
        onSongChanged(currentSong)
    }

    /**
     * Register listener callbacks for songs
     *
     * @param onSongChanged Listener for changes
     */
    fun registerSongListener(onSongChanged: OnSongStateChanged) {
        // The new listener gets the cached song and then the play state right away, so it needs no
        // separate query.
        listeners.add(onSongChanged)
        onSongChanged.onSongChanged(currentSong)
        onSongChanged.onPlayerStateChanged(radioPlayer?.isPlaying == true)
    }

    fun removeSongListener(onSongChanged: OnSongStateChanged) {
        listeners.remove(onSongChanged)
    }

    /**
     * On Song changed, passing the current [CurrentSong]
     *
     * @param song The new current song
     */
    private fun onSongChanged(song: CurrentSong?) {
        // Both fillQueue and the player callback pass through here, which keeps SongProgress on
        // the announced song.
        songProgress.currentSong = song
        listeners.forEach {
            it.onSongChanged(song)
        }
    }

    /**
     * Dispatch player state changes Listeners
     *
     * @param isPlaying Whether the player is playing or stopped.
     */
    private fun onSongStateChanged(isPlaying: Boolean) {
        listeners.forEach {
            it.onPlayerStateChanged(isPlaying)
        }
    }


    /**
     * Binder class
     */
    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService {
            return this@PlayerService
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart of the sticky service brings a null intent. Then both fields become null and
        // playback is not started.
        genre = intent?.getParcelableExtra(ARG_GENRE)
        channel = intent?.getParcelableExtra(ARG_CHANNEL)
        if (genre != null && channel != null) {
            radioPlayer?.playChannel(baseContext, genre!!, channel!!)
        }

        // START_STICKY asks Android to recreate the service after it is killed, without
        // redelivering the intent.
        return Service.START_STICKY
    }

    /**
     * Initialize a RadioPlayer
     * @see [RadioPlayer]
     */
    override fun onCreate() {
        Log.d(TAG, "Service Successfully Created")
        // Besides the two lambdas, the player receives this service, which implements the
        // notification listener interface.
        radioPlayer = RadioPlayer(baseContext, { song ->
            currentSong = song
            Log.d(TAG, "PlayerService onSongChanged $this")
            onSongChanged(song)
        }, { isPlaying ->
            Log.d(TAG, "OnPLayerStateChanged onSongChanged $this")
            onSongStateChanged(isPlaying)
        }, this)
    }

    /**
     * When Task is removed completely from recent-apps, reset the animation flag,
     * stop playback and stop the service
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved")
        UnitedApp.getInstance().alreadyAnimated = false
        // Playback stops before the service stops itself, and onDestroy then releases the player.
        radioPlayer?.shoutCastPlayer?.stop()
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        // Releases the player however the service ends, whether through stopSelf or through the
        // last unbind.
        radioPlayer?.destroy()
        super.onDestroy()
    }

    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
        Log.d(TAG, "onNotificationCancelled")
        // Dismissal leaves the foreground and stops the service, and the player is released in
        // onDestroy.
        stopForeground(true)
        stopSelf()
    }

    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
        Log.d(TAG, "onNotificationPosted")
        // startForegroundService requires startForeground soon after the start; the posted
        // notification fulfils that.
        startForeground(notificationId, notification)
    }

    companion object {
        private const val ARG_CHANNEL = "ARG_CHANNEL"
        private const val ARG_GENRE = "ARG_GENRE"
        const val TAG = "PlayerService"
        /**
         * Method to start service
         * With arguments [Genre] and [Channel], and bind to it
         */
        fun startService(
            context: Context?,
            genre: Genre,
            channel: Channel,
            serviceConnection: ServiceConnection
        ) {
            Log.d(TAG, "Called startService")
            // With a null context the call does nothing.
            if (context != null) {
                val intent = Intent(context, PlayerService::class.java)
                // The cast selects the Parcelable overload of putExtra, which matches the
                // getParcelableExtra read in onStartCommand.
                intent.putExtra(ARG_CHANNEL, channel as Parcelable)
                intent.putExtra(ARG_GENRE, genre)
                ContextCompat.startForegroundService(
                    context,
                    intent
                )
                // Only the start intent carries extras. Binding with BIND_AUTO_CREATE delivers
                // PlayerBinder to serviceConnection so the caller can reach getService.
                context.bindService(
                    Intent(context, PlayerService::class.java),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }
        }
    }
}
