package gartetra.rmc2.player

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import java.util.Locale

import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.getGenre
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.utils.AndroidAutoUtils

class ShoutCastPlayerForAuto(context: Context, notificationListener: PlayerNotificationManager.NotificationListener? = null) : ShoutCastPlayer(context, notificationListener) {
    var mediaSession: MediaSessionCompat
    val mediaActionProvider: ActionProvider
    val mediaSessionConnector: MediaSessionConnector

    init {
        mediaSession = MediaSessionCompat(context, "com.bitdrome.rmc2")
        mediaSession.isActive = true
        mediaActionProvider = ActionProvider()
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(player)
        mediaSessionConnector.setCustomActionProviders(mediaActionProvider)
        mediaSessionConnector.setQueueNavigator(QueueNavigator(mediaSession))
        playerNotificationManager?.setMediaSessionToken(mediaSession.sessionToken)
    }

    override fun updateMetadata(song: SongData?, iconUrl: String?) {
        super.updateMetadata(song, iconUrl)

        val metadata = MediaMetadataCompat.Builder().apply {
            // Keys for Metadata
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, song?.title)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song?.subtitle)
            putBitmap(MediaMetadataCompat.METADATA_KEY_ART, song?.icon)
            // Keys for MediaDisplayDescription
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song?.title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, song?.subtitle)
            putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, song?.icon)
        }.build()

        mediaSession.setMetadata(metadata)
        mediaSessionConnector.invalidateMediaSessionQueue()
    }

    override fun destroy() {
        super.destroy()
        mediaSession.isActive = false
        mediaSession.release()
    }

    override fun createSongInfoData(song: CurrentSong?): SongData? {
        val manager = UnitedApp.getInstance().manager ?: return null

        var title: String =
            "${manager.selectedChannel?.lcn} ${manager.selectedChannel?.name}"
        var subtitle: String? = manager.selectedChannel?.genre?.uppercase(Locale.getDefault())
        var icon: Bitmap? = null

        val drawable = manager.selectedChannel?.getGenre()?.getWallPaper(context)
        if (drawable != null && drawable != -1) {
            icon = AndroidAutoUtils.getBitmapFromVectorDrawable(context, drawable)
        }

        if (song != null) {
            song.title?.let { title = it }
            song.artist?.let { subtitle = it.uppercase(Locale.getDefault()) }
            currentArtwork?.let { icon = it }
        }


        return SongData(
            title = title,
            subtitle = subtitle,
            icon = icon,
        )
    }

    fun checkIsFavorite(): Boolean {
        return UnitedApp.getInstance().manager?.sharedManager?.isFavorite(lastCurrentSong?.title) == true
    }

    fun toggleFavorite() {
        UnitedApp.getInstance().manager?.sharedManager?.toggleFavorite(
            context, UnitedApp.getInstance().manager?.selectedChannel, lastCurrentSong
        )
    }

    private inner class QueueNavigator(mediaSession: MediaSessionCompat) :
        TimelineQueueNavigator(mediaSession) {
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            UnitedApp.getInstance().manager?.selectedChannel?.let {
                return MediaDescriptionCompat.Builder().setTitle(
                    "${it.lcn} ${it.name}"
                ).setSubtitle(
                    UnitedApp.getInstance().manager?.selectedChannel?.genre
                ).setIconBitmap(
                    defaultArtWork
                ).build()
            }

            return MediaDescriptionCompat.Builder().build()
        }

        override fun onSkipToPrevious(player: Player) {
            super.onSkipToPrevious(player)
            onPlayerPositionChanged?.invoke(-1)
        }

        override fun onSkipToNext(player: Player) {
            super.onSkipToNext(player)
            onPlayerPositionChanged?.invoke(1)
        }

        override fun getSupportedQueueNavigatorActions(player: Player): Long {
            val manager = UnitedApp.getInstance().manager ?: return 0
            val selectedChannel = manager.selectedChannel ?: return 0
            val genre = manager.genres?.firstOrNull { it.name.equals(selectedChannel.genre) } ?: return 0
            val list = genre.channelsList ?: return 0
            val indexOfSelected = list.indexOf(selectedChannel)
            var bit = 0L
            if (indexOfSelected > 0) {
                bit = bit or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            }
            if (indexOfSelected < list.lastIndex) {
                bit = bit or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            }
            return bit
        }
    }

    inner class ActionProvider : MediaSessionConnector.CustomActionProvider {
        override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {

            val favoriteAction = PlaybackStateCompat.CustomAction.Builder(
                "custom_action_manage_favorite",
                context.resources.getString(R.string.favorite),
                if (checkIsFavorite()) R.drawable.icon_star_fill else R.drawable.icon_star_border ).build()

            return favoriteAction
        }

        override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
            when (action) {
                "custom_action_manage_favorite" -> {
                    toggleFavorite()
                    mediaSessionConnector.invalidateMediaSessionPlaybackState()
                }
            }
        }

    }

}
