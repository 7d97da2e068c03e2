/*
 * Controls playback through a bound PlayerService. playChannel starts the service with
 * mConnection. Once it connects, listeners registered earlier are handed to it and dropped from
 * the local queue. Until then, or after a disconnect, play and pause do nothing, isPlaying reports
 * false, shoutCast is null, and listener calls act on the local queue.
 */
package gartetra.rmc2.application.manager

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.player.OnSongStateChanged
import gartetra.rmc2.player.PlayerService
import gartetra.rmc2.player.ShoutCastPlayerForAuto

class RadioManager(
    val context: Context
) {

    companion object {
        const val TAG = "RadioManager"
    }

    private var mBoundService: PlayerService? = null

    // listeners registered before the service is bound, handed over on connect
    private var listenersQueue: MutableList<OnSongStateChanged> = mutableListOf()

    private val mConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mBoundService = (service as PlayerService.PlayerBinder).getService()
            Log.d(TAG, "Service connected queue ${listenersQueue.size}")
            // Clearing after the handover keeps the queue for unbound periods only, since
            // registrations go straight to the service while it is bound.
            mBoundService?.fillQueue(listenersQueue)
            listenersQueue.clear()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // With the service gone, later listener registrations and removals fall back to the
            // local queue.
            mBoundService = null
        }
    }

    fun playChannel(genre: Genre, channel: Channel) {
        PlayerService.startService(context, genre, channel, mConnection)
    }

    fun play() {
        mBoundService?.radioPlayer?.play()
    }

    fun pause() {
        mBoundService?.radioPlayer?.pause()
    }

    val isPlaying: Boolean
        get() = mBoundService?.isPlaying() ?: false

    fun destroy() {

    }

    val service: PlayerService?
        get() = mBoundService

    val shoutCast: ShoutCastPlayerForAuto?
        get() = service?.radioPlayer?.shoutCastPlayer

    fun registerSongListener(onSongChanged: OnSongStateChanged) {
        if (service == null) {
            listenersQueue.add(onSongChanged)
        } else {
            service?.registerSongListener(onSongChanged)
        }
    }

    /**
     * Removal only touches the queue while unbound, and only the service while bound.
     */
    fun removeSongListener(onSongChanged: OnSongStateChanged) {
        if (service == null) {
            listenersQueue.remove(onSongChanged)
        } else {
            service?.removeSongListener(onSongChanged)
        }
    }

}
