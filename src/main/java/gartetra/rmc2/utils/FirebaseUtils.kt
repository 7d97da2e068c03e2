/*
 * Sends screen views and content events to Firebase Analytics. The channel events (favorite added
 * or removed, selection, share, keypad search) all go through sendChannelEvent. It puts the
 * channel's lcn, its name and the "channel" content type into a Bundle under the standard item
 * parameters. sendSelectedAuthor logs a standard search event tagged with the artist content type.
 * Screens, Events and ContentTypes hold the strings used as screen names, custom event names and
 * content types. Each sender skips logging when its Activity or Context is null.
 */
package gartetra.rmc2.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.CurrentSong

object FirebaseUtils {

    /**
     ** Screen
     **/

    object Screens {
        const val INTRO = "intro"
        const val RADIO = "radio"
        const val FAVORITES = "favorites"
        const val SEARCH = "search"
        const val CREDITS = "credits"
    }

    /**
     * The same string is passed as both the screen name and the screen class override.
     */
    fun sendCurrentScreen(activity: Activity?, screen: String) {
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screen, screen)
        }
    }

    /**
     ** Events
     **/

    object Events {
        const val ADDED_TO_FAVORITES = "added_to_favorites"
        const val REMOVED_FROM_FAVORITES = "removed_from_favorites"
        const val KEYPAD_SEARCH = "keypad_search"
    }

    fun sendAddToFavorites(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.ADDED_TO_FAVORITES)
    }

    fun sendRemoveFromFavorites(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.REMOVED_FROM_FAVORITES)
    }

    fun sendSelectedChannel(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, FirebaseAnalytics.Event.SELECT_CONTENT)
    }

    fun sendSharedChannel(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, FirebaseAnalytics.Event.SHARE)
    }

    fun sendSearchedChannel(context: Context?, channel: Channel) {
        sendChannelEvent(context, channel, Events.KEYPAD_SEARCH)
    }

    private fun sendChannelEvent(context: Context?, channel: Channel, event: String) {
        val bundle = Bundle()
        // The lcn number is sent as a string under ITEM_ID, and the display name goes under
        // ITEM_NAME.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, channel.lcn.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, channel.name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ContentTypes.CHANNEL)
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        }
    }

    /**
     * Uses the song title as ITEM_ID and the album as ITEM_NAME, tagged with the artist content
     * type.
     */
    private fun sendSongEvent(context: Context?, song: CurrentSong, event: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, song.title)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, song.album)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FirebaseUtils.ContentTypes.ARTIST)
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        }
    }

    /**
     * Unlike the channel events, this sets no ITEM_ID; only the artist name and content type are
     * sent.
     */
    fun sendSelectedAuthor(context: Context?, artist: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, artist)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, ContentTypes.ARTIST)
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle)
        }
    }

    /**
     ** Content Type
     **/

    object ContentTypes {
        const val CHANNEL = "channel"
        const val ARTIST = "artist"
    }

}
