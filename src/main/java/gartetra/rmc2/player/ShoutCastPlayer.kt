/*
 * Plays a live audio stream through ExoPlayer and routes the stream's HTTP reads through a
 * SongParser, so in-stream metadata turns into CurrentSong updates. It also mirrors playback onto
 * a Cast device whenever a cast session exists. changeUrl builds the media source and calls
 * play(). play(), pause() and the notification buttons all go through the same methods, so local
 * and cast playback move together. Songs from the parser pass through setCurrentSong, which
 * fetches artwork with Glide, refreshes the notification and has updateMetadata build a cast load
 * request. A request built while not playing is parked in lastCastInfo and sent by the next
 * play(). Each cast lookup mutes the local player when a client exists and restores its volume
 * when none does.
 */
package gartetra.rmc2.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage

import gartetra.rmc2.R
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.player.shoutcast.PlayerEventListener
import gartetra.rmc2.player.shoutcast.SimpleControlDispatcher
import gartetra.rmc2.ui.activity.MainActivity

/**
 * An audio player for SHOUTCast streams.
 *
 * This player uses [ExoPlayer] for playback functionality and adds features such as [SongParser] and
 * notifications by default.
 */
open class ShoutCastPlayer(val context: Context, notificationListener: PlayerNotificationManager.NotificationListener? = null) {

    /**
     * Parked cast load request. updateMetadata sets it while not playing or after a failed
     * comparison, clears it while playing, and play() sends it.
     */
    private var lastCastInfo: MediaLoadRequestData? = null
    /**
     * Set only after a non-empty url has been prepared; updateMetadata uses it as the cast content
     * id.
     */
    private var streamingUrl: String? = null


    /**
     * Each song the parser reports is first applied through setCurrentSong, then passed to
     * onSongChanged.
     */
    protected val songParser = SongParser(context) {
        setCurrentSong(it)
        onSongChanged?.invoke(it)
    }

    var onSongChanged: ((CurrentSong?) -> Unit)? = null


    private val descriptionAdapter = DescriptionAdapter()

    /**
     * Every use below goes through ?., so a null manager simply turns off notification updates.
     */
    protected var playerNotificationManager: PlayerNotificationManager? = PlayerNotificationManager
        .Builder(context, NOTIFICATION_ID, CHANNEL_ID).setChannelNameResourceId(R.string.channel_name)
        .setMediaDescriptionAdapter(descriptionAdapter)
        .apply { notificationListener?.let { setNotificationListener(it) } }.build()

    /**
     * Shown by getCurrentLargeIcon whenever currentArtwork is null.
     */
    var defaultArtWork: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.placeholder_player)
    /**
     * Null until Glide delivers the bitmap for the current song, and reset to null for each new
     * song that has an artwork url.
     */
    var currentArtwork: Bitmap? = null

    /**
     * An instance of [ExoPlayer] used to playback streams provided using [changeUrl].
     */
    val player: ExoPlayer
    /**
     * Created in init around the parser's data source factory, so each media source it makes reads
     * through the SongParser.
     */
    private val mediaSourceFactory: ProgressiveMediaSource.Factory

    private var mediaSource: MediaSource? = null

    var onPlayerStateChanged: ((Boolean) -> Unit)? = null
    var onPlayerPositionChanged: ((Int) -> Unit)? = null

    /**
     * Last non-null song passed to setCurrentSong, including empty ones.
     */
    protected var lastCurrentSong: CurrentSong? = null

    /**
     * Contains all the music data, including metadata and current song artwork.
     */
    inner class SongData(
        val title: String?,
        val subtitle: String?,
        val icon: Bitmap?
    )

    companion object {
        private const val CHANNEL_ID = "united_channel"
        private const val NOTIFICATION_ID = 1001
        private const val TAG = "ShoutCastPlayer"
    }


    /**
     * Disabled fast-forward and rewind actions keep seek buttons out of the notification for a
     * live stream, alongside the disabled next and previous actions.
     */
    init {
        playerNotificationManager?.setUsePlayPauseActions(true)
        playerNotificationManager?.setUseChronometer(false)
        playerNotificationManager?.setUseNextAction(false)
        playerNotificationManager?.setUsePreviousAction(false)
        playerNotificationManager?.setUseFastForwardAction(false)
        playerNotificationManager?.setUseRewindAction(false)
        playerNotificationManager?.setColor(Color.BLACK)
        playerNotificationManager?.setColorized(true)


        val trackSelector = DefaultTrackSelector(context)
        val attrs = AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        player = ExoPlayer.Builder(context).setTrackSelector(trackSelector).build()

        // Passing true for handleAudioFocus lets ExoPlayer request and react to audio focus
        // itself.
        player.setAudioAttributes(attrs, true)

        player.addListener(object : PlayerEventListener() {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Reports isPlaying rather than playWhenReady, so a stream that is still buffering
                // after play() reports false.
                onPlayerStateChanged?.invoke(isPlaying)
                Log.d(TAG, "onPlayerStateChanged $playbackState")
            }
        })


        // HTTP requests go to the parser's ICY factory, so stream metadata reaches the parser
        // while audio plays.
        val dataSourceFactory = DefaultDataSourceFactory(context, null, songParser.icyHttpDataSourceFactory)
        mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        playerNotificationManager?.setPlayer(object : SimpleControlDispatcher(player) {
            // The play button toggles between play() and pause() and the pause button pauses, both
            // through this player, so cast playback follows the notification buttons too.
            override fun play() {
                if (!this@ShoutCastPlayer.isPlaying) {
                    this@ShoutCastPlayer.play()
                } else {
                    this@ShoutCastPlayer.pause()
                }
            }

            override fun pause() = this@ShoutCastPlayer.pause()

            // Runs the dispatcher's own stop handling first, then this class's stop(), which
            // clears playWhenReady and stops the local player.
            override fun stop() {
                super.stop()
                this@ShoutCastPlayer.stop()
            }
        })
    }

    private var isMuted = false
    /**
     * Volume saved before muting. If audioComponent is null at mute time, it becomes null and
     * unmutePlayer restores 0.
     */
    private var lastVolumeLevel: Float? = 0.0f

    /**
     * Has a side effect on local volume. For example, if the session ends while muted from 0.8,
     * the next call returns null and restores 0.8.
     */
    private fun getCastClient(): RemoteMediaClient? {
        val castContext = CastContext.getSharedInstance(context)
        val castSession = castContext.sessionManager?.currentCastSession

        val castClient = if (castContext.sessionManager == null || castSession == null) {
            null
        } else {
            castSession.remoteMediaClient
        }

        if (castClient == null) {
            unmutePlayer()
        } else {
            mutePlayer()
        }
        return castClient
    }

    private fun mutePlayer() {
        // The guard stops a second mute from overwriting the saved volume with 0.
        if (!isMuted) {
            lastVolumeLevel = player.audioComponent?.volume
            player.audioComponent?.volume = 0f
            isMuted = true
        }
    }

    fun unmutePlayer() {
        if (isMuted) {
            player.audioComponent?.volume = lastVolumeLevel ?: 0f
            isMuted = false
        }
    }

    /**
     * Sets currently playing stream url and begins playback.
     *
     * Empty urls are ignored; only the metadata format is updated then.
     */
    fun changeUrl(url: String?, metaDataFormat: String?) {
        try {
            // Set before the empty check, so a call with an empty url still changes the metadata
            // format.
            songParser.metaDataFormat = metaDataFormat
            if (TextUtils.isEmpty(url)) return

            mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(url)))
            // Resets position and keeps no previous state, so a new url starts fresh.
            player.prepare(mediaSource!!, true, false)
            streamingUrl = url

            Log.d(TAG, "Trying to load url $url")

            play()
        } catch (e: Exception) {
            // Any exception is printed and swallowed. If it comes before the assignment above,
            // streamingUrl keeps its previous value.
            e.printStackTrace()
        }
    }

    /**
     * Does nothing.
     */
    fun setCancellable() = Unit

    /**
     * Returns currently playback state.
     */
    val isPlaying: Boolean
        get() = (player.playWhenReady && player.playbackState == Player.STATE_READY)

    /**
     * Sets saved streaming url to player and begins playback.
     *
     * For this function to work, you must at least call [changeUrl] once to set a streaming url for player.
     */
    fun play() {
        if (!isPlaying) {
            // After stop() or a failure the player is idle, so the saved source is prepared again.
            // With no successful changeUrl, mediaSource is null and nothing is prepared.
            if (playBackState == Player.STATE_IDLE) {
                mediaSource?.let { player.prepare(it) }
            }
            player.playWhenReady = true
        }

        // Runs even when local playback was already going. The cast lookup also mutes the local
        // player while a session exists.
        lastCastInfo?.let {
            val castClient = getCastClient() ?: return@let
            castClient.load(it)
        }
    }

    /**
     * A null song keeps lastCurrentSong, yet the cast metadata is still rebuilt from
     * createSongInfoData(null).
     */
    fun setCurrentSong(currentSong: CurrentSong?, fixedPlaceholder: Boolean = false) {
        if (currentSong != null) {
            lastCurrentSong = currentSong
            // Empty songs still replace lastCurrentSong, but they skip artwork and parser updates.
            if (currentSong.isNotEmpty()) {
                // The notification adapter reads this field, so only non-empty songs change its
                // text.
                songParser.currentSong = currentSong

                if (currentSong.artwork == null) {
                    currentArtwork = null
                } else if (!fixedPlaceholder) {
                    currentArtwork = null

                    try {
                        Glide.with(context)
                            .asBitmap()
                            .load(currentSong.artwork)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    // Arrives after the updateMetadata call at the end of this
                                    // method has already run. The notification is refreshed again
                                    // and the metadata is resent; on a cast device already holding
                                    // the same url and image it returns early.
                                    currentArtwork = resource
                                    reloadPlayer()

                                    updateMetadata(createSongInfoData(currentSong), currentSong.artwork)
                                }
                            })
                    } catch (e: GlideException) {
                        e.printStackTrace()
                    }
                }

                // Refreshes the notification right away, so the new title shows before any artwork
                // arrives.
                reloadPlayer()
            }
        }

        // Runs for every call, including null and empty songs.
        updateMetadata(
            if (currentSong?.isNotEmpty() == true) {
                createSongInfoData(currentSong)
            } else {
                createSongInfoData(null)
            },
            currentSong?.artwork
        )
    }



    fun reloadPlayer() {
        playerNotificationManager?.invalidate()
    }

    /**
     * In this class createSongInfoData returns null, so title and subtitle stay null unless a
     * subclass supplies them.
     */
    open fun updateMetadata(song: SongData?, iconUrl: String? = null) {
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
        metadata.putString(MediaMetadata.KEY_TITLE, song?.title)
        metadata.putString(MediaMetadata.KEY_SUBTITLE, song?.subtitle)
        if (iconUrl != null) {
            metadata.addImage(WebImage(Uri.parse(iconUrl)))
        }


        // streamingUrl is null if changeUrl never received a url.
        val mediaInfo = MediaInfo.Builder(streamingUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
            .setContentType(MimeTypes.AUDIO_MP4)
            .setMetadata(metadata)
            .build()

        val loadRequest = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .build()

        // Whether the request is parked depends on isPlaying, which is false while the stream is
        // buffering.
        if (!isPlaying) {
            // Kept so that the next play() loads it on the cast device
            lastCastInfo = loadRequest

            return
        }
        // A request made while playing supersedes the one kept while paused.
        lastCastInfo = null

        val castClient = getCastClient() ?: return


        try {
            val currentId = castClient.currentItem.media.contentId.substringBefore("?")
            val futureId = mediaInfo.contentId.substringBefore("?")

            // For the same stream, it reloads only when a new icon url differs from the first
            // image already on the device.
            if (currentId == futureId) {
                if (iconUrl == null) {
                    return
                }

                if (castClient.currentItem.media.metadata.images.isNotEmpty()) {
                    if (castClient.currentItem.media.metadata.images.first().url == Uri.parse(iconUrl)) {
                        return
                    }
                }

                castClient.load(loadRequest)
            } else {
                castClient.load(loadRequest)
            }
        } catch (e: java.lang.Exception) {
            // On any failure, for example when there is no current item, it loads anyway and also
            // parks the request for the next play().
            castClient.load(loadRequest)
            lastCastInfo = loadRequest
        }
    }



    /**
     * Pauses the playback.
     */
    fun pause() {
        // Pauses locally first; the cast device is paused only when a session exists.
        player.playWhenReady = false

        val castClient = getCastClient() ?: return
        castClient.pause()
    }

    /**
     * Stops the playback.
     */
    fun stop() {
        // The cast device is left alone. The local player goes idle, so the next play() prepares
        // the source again.
        player.playWhenReady = false
        player.stop()
    }

    /**
     * Releases the player and detaches it from the notification.
     */
    open fun destroy() {
        // Listeners receive null before the player is released.
        onSongChanged?.invoke(null)

        player.release()
        playerNotificationManager?.setPlayer(null)
    }

    /**
     * Override point for the title and subtitle sent to the cast device.
     */
    open fun createSongInfoData(song: CurrentSong?): SongData? = null

    /**
     * Returns the current [playbackState][Player.getPlaybackState] of [player].
     */
    val playBackState
        get() = player.playbackState


    /**
     * Supplies the notification's text, tap intent and large icon.
     */
    inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        /**
         * The notification reads the song from songParser, not from lastCurrentSong.
         */
        override fun getCurrentContentTitle(player: Player): String {
            return songParser.currentSong?.title ?: ""
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            val intent = Intent(context, MainActivity::class.java)
            // Brings an existing MainActivity to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        override fun getCurrentContentText(player: Player): String? {
            return songParser.currentSong?.artist
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            // Returns synchronously and never uses the callback. The later artwork shows because
            // reloadPlayer invalidates the notification and this is called again.
            return if (currentArtwork == null) defaultArtWork else currentArtwork
        }
    }
}
