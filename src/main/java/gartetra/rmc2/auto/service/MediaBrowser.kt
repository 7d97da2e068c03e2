/*
 * Serves a radio app's channel catalogue to media browser clients such as Android Auto, and routes
 * their playback commands to the radio player. On creation the service waits for the application
 * manager to finish loading. It then binds to PlayerService, takes that player's media session,
 * installs a callback that forwards transport, search and media-id requests to radioManager, and
 * publishes the session token. Browsing answers only the root id, with the channels of the
 * selected genre or else the first genre. Each channel item carries its own JSON so a later play
 * request can rebuild the channel.
 */
package gartetra.rmc2.auto.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.media.MediaBrowserServiceCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import gartetra.rmc2.R
import gartetra.rmc2.application.ApplicationManager
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.radioManager
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.player.PlayerService
import gartetra.rmc2.utils.AndroidAutoUtils

/**
 * Browser service whose whole state is the shared application manager plus the media session
 * borrowed from the bound PlayerService.
 */
class MediaBrowser : MediaBrowserServiceCompat() {

    /**
     * Read once when the service object is built. Every use is null-guarded, so with no manager
     * nothing is bound and no children are ever sent.
     */
    val manager = UnitedApp.getInstance().manager

    override fun onCreate() {
        super.onCreate()
        // fillConfiguration runs before the load listener is set. Binding only starts from
        // onLoadCompleted, so the player is never bound before the manager has its data.
        manager?.let { manager ->
            manager.fillConfiguration(UnitedApp.getInstance())
            manager.onManagerLoaded = object : ApplicationManager.OnManagerLoaded {
                override fun onLoadCompleted() {
                    val intent = Intent(applicationContext, PlayerService::class.java)
                    applicationContext.bindService(
                            intent,
                            object : ServiceConnection {
                                override fun onServiceConnected(className: ComponentName, service: IBinder) {
                                    // The cast assumes PlayerService returns its own PlayerBinder;
                                    // any other binder throws ClassCastException here.
                                    val binder = service as PlayerService.PlayerBinder
                                    mMediaSession = binder.getService().radioPlayer?.shoutCastPlayer?.mediaSession
                                    // Asks the player's session connector to rebuild the session
                                    // queue before this service attaches its own callback.
                                    binder.getService().radioPlayer?.shoutCastPlayer?.mediaSessionConnector?.invalidateMediaSessionQueue()
                                    // A session holds one callback, so this one replaces any
                                    // earlier callback on the player's session.
                                    mMediaSession?.setCallback(object : MediaSessionCompat.Callback() {
                                        override fun onCustomAction(action: String?, extras: Bundle?) {
                                            radioManager?.shoutCast?.run { mediaActionProvider.onCustomAction(player, action.orEmpty(), extras) }
                                            // Tells clients subscribed to FAVORITE_ID to reload.
                                            // onLoadChildren answers any id other than ROOT_ID
                                            // with an empty list.
                                            notifyChildrenChanged(FAVORITE_ID)
                                        }

                                        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                                            return super.onMediaButtonEvent(mediaButtonIntent)
                                        }

                                        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
                                            super.onCommand(command, extras, cb)
                                        }

                                        override fun onSkipToPrevious() {
                                            super.onSkipToPrevious()
                                            // The change is relative: -1 for previous here and +1
                                            // for next below.
                                            radioManager?.shoutCast?.onPlayerPositionChanged?.invoke(-1)
                                        }

                                        override fun onSkipToNext() {
                                            super.onSkipToNext()
                                            radioManager?.shoutCast?.onPlayerPositionChanged?.invoke(+1)
                                        }

                                        override fun onPlay() {
                                            super.onPlay()
                                            radioManager?.play()
                                        }

                                        override fun onPause() {
                                            super.onPause()
                                            radioManager?.pause()
                                        }

                                        // Stop is handled the same as pause, so the radio manager
                                        // has no separate stopped state from this path.
                                        override fun onStop() {
                                            super.onStop()
                                            radioManager?.pause()
                                        }

                                        override fun onPlayFromSearch(query: String, extras: Bundle?) {
                                            // The query goes straight to playback, with nothing
                                            // returned to the client.
                                            AndroidAutoUtils.playFromSearchQuery(manager, query)
                                        }

                                        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                                            super.onPlayFromMediaId(mediaId, extras)
                                            if (mediaId != null) {
                                                when {
                                                    // Channel media ids are CHANNEL_ID followed by the
                                                    // channel name. The channel itself is rebuilt from the
                                                    // JSON that getChannelsForGenre stores under
                                                    // CHANNEL_INFO_KEY, or found by the name in the id
                                                    // when the extras do not carry it.
                                                    mediaId.startsWith(CHANNEL_ID) -> {
                                                        // TypeToken keeps the generic type for Gson. A
                                                        // missing CHANNEL_INFO_KEY gives a null string,
                                                        // which Gson turns into a null channel, so the name
                                                        // lookup runs instead.
                                                        val channelType = object : TypeToken<Channel>() {}.type
                                                        val channel = Gson().fromJson<Channel>(extras?.getString(CHANNEL_INFO_KEY), channelType)
                                                            ?: manager.channels?.firstOrNull { CHANNEL_ID + it.name == mediaId }
                                                        // The genre is found by the channel's genre name. If
                                                        // either the genre or the channel is missing, the
                                                        // request is dropped without playing.
                                                        val currentGenre = manager.genres?.firstOrNull { t -> t.name.equals(channel?.genre) }
                                                        if (currentGenre != null && channel != null) {
                                                            // The selection is recorded on the manager before
                                                            // playback starts, so the manager's selected genre
                                                            // and channel match what is playing.
                                                            manager.setSelectedChannel(currentGenre, channel)
                                                            playChannel(currentGenre, channel)
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
                                            super.onPrepareFromSearch(query, extras)
                                        }

                                        override fun onPrepare() {
                                            radioManager?.shoutCast
                                            super.onPrepare()
                                        }
                                    })
                                    // MediaBrowserServiceCompat accepts a session token only once.
                                    // On a later reconnect the existing token is kept rather than
                                    // set again.
                                    if (sessionToken == null) {
                                        setSessionToken(mMediaSession?.sessionToken)
                                    }

                                    Log.d(TAG, "Service connected " + className)
                                }

                                override fun onServiceDisconnected(name: ComponentName) {
                                    Log.d(TAG, "Service disconnected " + name)
                                }
                            },
                            Context.BIND_AUTO_CREATE)
                }
            }
        }
    }

    /**
     * Null until PlayerService connects. It is assigned only in onServiceConnected.
     */
    private var mMediaSession: MediaSessionCompat? = null

    /**
     * Builds a flat catalogue: only the root has children, which are the channels of one genre.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        manager?.apply {
            if (parentMediaId == ROOT_ID) {
                if (!isLoadCompleted) {
                    // Answer later, once the manager has finished loading
                    onManagerLoaded = object : ApplicationManager.OnManagerLoaded {
                        override fun onLoadCompleted() {
                            // Both the app's load and this service's own load complete: answer once.
                            onManagerLoaded = null
                            // Without a selected genre the first genre is listed (the radio tab's start).
                            result.sendResult(getChannelsForGenre(applicationContext, (selectedGenre ?: genres?.first())?.name!!, this@apply))
                        }
                    }
                    // Detaching lets onLoadCompleted call sendResult after this method returns.
                    // The listener clears itself, so the result is sent at most once.
                    result.detach()
                } else {
                    result.sendResult(getChannelsForGenre(applicationContext, (selectedGenre ?: genres?.first())?.name!!, this@apply))
                }
            } else {
                // Genre, home and favorite ids all land here and get no children.
                result.sendResult(listOf())
            }
        }

    }

    /**
     * Returns the same root to every caller. The extras advertise search support and ask for grid
     * styling.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        val bundle = Bundle()
        bundle.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true)
        bundle.putBoolean(CONTENT_STYLE_SUPPORTED, true)
        // Value 2 asks for grid items for both browsable and playable entries. Value 1 would ask
        // for list rows.
        bundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE)
        bundle.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE)
        return BrowserRoot(ROOT_ID, bundle)
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // The search query starts playback at once. The result is then handed to the base
        // implementation, so no item list is built here.
        AndroidAutoUtils.playFromSearchQuery(manager, query)
        super.onSearch(query, extras, result)
    }

    /**
     * Builds two browsable entries, home and favorite, each with an icon rendered from a vector
     * drawable.
     */
    private fun getFirstLevel(context: Context): List<MediaBrowserCompat.MediaItem> {
        val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()

        mediaItems.add(MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().apply {
            setMediaId(HOME_ID)
            setTitle(context.getString(R.string.app_name))
            setIconBitmap(AndroidAutoUtils.getBitmapFromVectorDrawable(context, R.drawable.tab_united))
        }.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))

        mediaItems.add(MediaBrowserCompat.MediaItem(MediaDescriptionCompat.Builder().apply {
            setMediaId(FAVORITE_ID)
            setTitle(context.getString(R.string.favorite))
            setIconBitmap(AndroidAutoUtils.getBitmapFromVectorDrawable(context, R.drawable.tab_favorite))
        }.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))

        return mediaItems
    }

    /**
     * Builds one browsable item per genre, with media id GENRE_ID plus the genre name; for genre
     * "Jazz" that gives "genre_idJazz".
     */
    private fun getGenres(context: Context, manager: ApplicationManager): MutableList<MediaBrowserCompat.MediaItem> {
        val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
        manager.genres?.forEach { genre ->
            mediaItems.add(MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder().apply {
                        setMediaId(GENRE_ID + genre.name)
                        setTitle(genre.name)

                        // Icon fallback order: wallpaper, then the auto icon, then the selected
                        // icon, then the plain icon. The first non-null resource is used.
                        var res = genre.getWallPaper(context)
                        if (res == null) {
                            res = genre.getIconResourceAuto(context)
                        }
                        if (res == null) {
                            res = genre.getIconResourceSel(context)
                        }
                        if (res == null) {
                            res = genre.getIconResource(context)
                        }
                        if (res != null) {
                            var bitmap = AndroidAutoUtils.getBitmapFromVectorDrawable(context, res)
                            if (bitmap != null) {
                                // Color.parseColor throws IllegalArgumentException on a string it
                                // cannot parse, such as one missing its leading '#'.
                                if (genre.hexColor != null) {
                                    bitmap = AndroidAutoUtils.changeBitmapColor(bitmap, Color.parseColor(genre.hexColor))
                                }
                                setIconBitmap(bitmap)
                            }

                        }
                    }.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))
        }
        return mediaItems
    }

    /**
     * Returns an empty list when no genre name equals genreId. Inside forEach the genre is known
     * to be non-null, so it is used without safe calls.
     */
    internal fun getChannelsForGenre(context: Context, genreId: String, manager: ApplicationManager): MutableList<MediaBrowserCompat.MediaItem> {
        val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()
        val genre = manager.genres?.firstOrNull { t -> t.name.equals(genreId) }
        genre?.channelsList?.forEach { channel ->
            val bundle = Bundle()

            // The whole channel goes into the item extras as JSON. onPlayFromMediaId reads it back
            // under the same key.
            bundle.putString(CHANNEL_INFO_KEY, Gson().toJson(channel))

            mediaItems.add(MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder().apply {
                        setMediaId(CHANNEL_ID + channel.name)
                        // Title is the channel's lcn, a space, then its name; lcn 5 and name "Rock
                        // FM" give "5 Rock FM".
                        setTitle("${channel.lcn} ${channel.name}")
                        setSubtitle(channel.genre)
                        setExtras(bundle)

                        // The channel's own auto icon comes first. After it come the genre's
                        // wallpaper, selected icon and plain icon, tinted with the genre colour as
                        // in getGenres.
                        var res = channel.getIconResourceAuto(context)

                        if (res == null) {
                            res = genre.getWallPaper(context)
                        }
                        if (res == null) {
                            res = genre.getIconResourceSel(context)
                        }

                        if (res == null) {
                            res = genre.getIconResource(context)
                        }
                        if (res != null) {
                            var bitmap = AndroidAutoUtils.getBitmapFromVectorDrawable(context, res)
                            if (bitmap != null) {
                                if (genre.hexColor != null) {
                                    bitmap = AndroidAutoUtils.changeBitmapColor(bitmap, Color.parseColor(genre.hexColor))
                                }
                                setIconBitmap(bitmap)
                            }

                        }
                    }.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
        }
        return mediaItems
    }

    /**
     * Playback itself is left to radioManager; this only forwards the genre and channel.
     */
    fun playChannel(genre: Genre, channel: Channel) {
        radioManager?.playChannel(genre, channel)
    }


    companion object {
        /**
         * The only parent id that returns children in onLoadChildren.
         */
        private const val ROOT_ID = "root_id"
        private const val HOME_ID = "home_id"

        /**
         * Prefix of channel media ids. "Rock FM" becomes "channel_idRock FM", and
         * onPlayFromMediaId matches the same way.
         */
        private const val CHANNEL_ID = "channel_id"
        private const val CHANNEL_INFO_KEY = "channel_info_key"

        private const val GENRE_ID = "genre_id"

        private const val FAVORITE_ID = "favorite_id"
        /**
         * Public so other classes can use the same custom-action string.
         */
        const val CUSTOM_ACTION_MANAGE_FAVORITE = "custom_action_manage_favorite"


        var TAG = "CAR_TAG"
        /**
         * Browse content-style values: 1 asks for list rows, 2 for grid items.
         */
        private const val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        private const val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2
        /**
         * The standard browse extras keys that media browser clients read from the root's extras.
         */
        private const val EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
    }
}
