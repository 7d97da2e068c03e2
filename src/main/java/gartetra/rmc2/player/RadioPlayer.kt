/*
 * Plays radio channels through a ShoutCastPlayerForAuto and forwards its play-state and song
 * changes to the two callbacks given at construction. playChannel installs a song handler for that
 * channel, switches the stream URL and reports a loading placeholder. Position changes from the
 * player move the selection through the app manager's genres. Most song updates go through the
 * private onSongChanged, which stores the song on the player before notifying.
 */
package gartetra.rmc2.player

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.itunes.iTunesController
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.model.Genre

class RadioPlayer(
    context: Context,
    private val onSongChanged: (CurrentSong?) -> Unit,
    private val onPlayerStateChanged: (Boolean) -> Unit,
    notificationListener: PlayerNotificationManager.NotificationListener? = null
) {

    /**
     * Public, so callers can reach the underlying player directly.
     */
    val shoutCastPlayer = ShoutCastPlayerForAuto(context, notificationListener)
    private val iTunesController: iTunesController = iTunesController(context)

    init {
        shoutCastPlayer.onPlayerStateChanged = fun (isPlaying: Boolean) {
            Log.d(TAG, "onPlayerStateChanged ${isPlaying}")
            onPlayerStateChanged(isPlaying)
        }

        // Moves the selection by the given offset within the selected channel's genre, wrapping at both ends
        shoutCastPlayer.onPlayerPositionChanged = { offset: Int ->
            UnitedApp.getInstance().manager?.let { manager ->
                manager.selectedChannel?.let { channel ->
                    manager.genres?.find { it.name.equals(channel.genre) }?.let { genre ->
                        genre.channelsList?.let { channelsList ->
                            val index = channelsList.indexOf(channel) + offset
                            // If genre.channels has lastIndex 4, an index of 5 wraps to 0 and -1
                            // wraps to 4. If the channel is missing, indexOf gives -1, so an
                            // offset of +1 lands on 0.
                            val position = if (index < 0)
                                genre.channels?.lastIndex ?: 0
                            else
                                if (index > (genre.channels?.lastIndex ?: 0))
                                    0
                                else index
                            Log.d("Queue", "${position} di ${genre.channels?.lastIndex}")
                            manager.setSelectedChannel(
                                genre,
                                channelsList[position]
                            )
                        }
                    }

                }
            }
        }
    }

    fun playChannel(context: Context, genre: Genre, channel: Channel) {
        genre.getIconResource(context)?.let {
            shoutCastPlayer.defaultArtWork = BitmapFactory.decodeResource(context.resources, it)
        }
        // This handler is replaced on each call, so failure entries always carry the latest genre
        // and channel names.
        shoutCastPlayer.onSongChanged = fun(song: CurrentSong?) {
            song?.let {
                if (it.failedToLoad) {
                    val currentSong = CurrentSong(genre.name, channel.name, null, null, null, null,
                        null, null, null, null, false, true)
                    onSongChanged(currentSong)
                } else {
                    iTunesController.getSongFromITunes(it) { iTunesSong ->
                        onSongChanged(iTunesSong)
                    }
                    // Reports the stream's song whatever the iTunes lookup does. The lookup's
                    // callback may report a second update.
                    onSongChanged(it)
                }
            }
        }
        shoutCastPlayer.changeUrl(channel.streamURL, channel.metadataFormat)
        // Calls the property directly rather than the private onSongChanged, so this placeholder
        // is not stored on the player.
        onSongChanged.invoke(CurrentSong(null,null,null,null,null, null, null, null, null, null,true))
    }

    private fun onSongChanged(song: CurrentSong? = null) {
        shoutCastPlayer.setCurrentSong(song)
        onSongChanged.invoke(song)
    }

    fun pause() {
        shoutCastPlayer.pause()
    }

    fun play() {
        // Read before play(), since play() changes the state. The placeholder is sent only when
        // starting from idle.
        val needToNotify = shoutCastPlayer.playBackState == Player.STATE_IDLE
        shoutCastPlayer.play()
        if (needToNotify)
            onSongChanged.invoke(CurrentSong(null, null, null, null, null, null, null, null, null, null,true))
    }

    val isPlaying
        get() = shoutCastPlayer.isPlaying

    fun setCancellable() {
        shoutCastPlayer.setCancellable()
    }

    fun destroy() {
        shoutCastPlayer.destroy()
    }

    companion object {
        private const val TAG = "RadioPlayer"
    }
}
