/*
 * Keeps the app's settings and user data in memory and copies them to the app's private
 * SharedPreferences file, which is named after the package. loadSettings reads favorites, the
 * vibration and auto-play flags, the last channel, the search terms and the per-genre cookie
 * timestamps into the public fields. Most setters and toggles change a field and then write it
 * back with apply(); setLastChannel writes to storage only and leaves lastChannel unchanged.
 * Objects are stored as Gson JSON strings and search terms as a string set. loadSettings must run
 * before setLastCookieShown, because lastCookiesShown is lateinit and only getLastCookieShown
 * assigns it.
 */
package gartetra.rmc2.application.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.CurrentSong
import gartetra.rmc2.model.Genre
import gartetra.rmc2.model.SavedSong
import gartetra.rmc2.utils.FirebaseUtils

class SharedManager {
    // lastChannel
    var lastChannel: Channel? = null
    // search
    var searchTerms: HashSet<String> = hashSetOf()
    // favorites
    var favorites: MutableList<SavedSong> = mutableListOf()

    // lastCookiesShown
    lateinit var lastCookiesShown: HashMap<String, TimeStamp>
    // vibrations
    var isVibrationActive: Boolean = false
    // autoPlay
    var isAutoPlayActive: Boolean = false

    /**
     * With a null context, every field keeps its current value except lastCookiesShown, which
     * becomes an empty map.
     */
    fun loadSettings(context: Context) {
        getFavorites(context)
        getSettings(context)
        getLastChannel(context)
        getSearchTerms(context)
        getLastCookieShown(context)
    }

    /**
     * A null context gives null here, so every read and write that uses it is skipped without an
     * error.
     */
    private fun getSP(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    private fun getSettings(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            // Both flags read as true when nothing has been saved yet, although the properties
            // start as false and the setters default to false.
            isVibrationActive = sp.getBoolean(SHARED_SETTINGS_VIBRATE, true)
            isAutoPlayActive = sp.getBoolean(SHARED_SETTINGS_AUTO_PLAY, true)
        }
    }

    private fun getLastChannel(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            val lastChannelString = sp.getString(SHARED_LAST_CHANNEL, null)
            lastChannelString?.let {
                // When the key is absent, lastChannel keeps whatever value it already had.
                lastChannel = Gson().fromJson(lastChannelString, Channel::class.java)
            }
        }
    }

    fun setLastChannel(context: Context?, channel: Channel) {
        getSP(context)?.edit()?.putString(SHARED_LAST_CHANNEL, Gson().toJson(channel))?.apply()
    }

    private fun getLastCookieShown(context: Context?) {
        var savedCookie: HashMap<String, TimeStamp>? = null
        val sp = getSP(context)
        sp?.let {
            val gson = Gson()
            // Gson returns null for the empty-string default, so a missing key becomes null here
            // and is handled below.
            val lastCookieString = sp.getString(LAST_COOKIE_SHOWN, "")
            lastCookieString?.let {
                savedCookie = gson.fromJson(lastCookieString, object : TypeToken<HashMap<String, TimeStamp>>() {}.type)
            }
        }
        // The fallback guarantees the lateinit map is assigned even with a null context or no
        // stored data.
        if (savedCookie == null) {
            savedCookie = hashMapOf()
        }
        lastCookiesShown = savedCookie!!
    }

    fun setLastCookieShown(context: Context?, genre: Genre?) {
        // A null genre or genre name throws before anything is stored. A repeat call for the same
        // name replaces the earlier timestamp, so each genre keeps only its latest time.
        lastCookiesShown[genre?.name ?: throw NullPointerException()] = TimeStamp.getInstance(Date())
        getSP(context)?.edit()?.putString(LAST_COOKIE_SHOWN, Gson().toJson(lastCookiesShown))
            ?.apply()
    }

    /**
     * The field changes even when context is null; only saving is skipped.
     */
    fun setVibrationActive(context: Context?, isActive: Boolean = false) {
        isVibrationActive = isActive
        getSP(context)?.edit()?.putBoolean(SHARED_SETTINGS_VIBRATE, isActive)?.apply()
    }

    fun setAutoPlayActive(context: Context?, isActive: Boolean = false) {
        isAutoPlayActive = isActive
        getSP(context)?.edit()?.putBoolean(SHARED_SETTINGS_AUTO_PLAY, isActive)?.apply()
    }

    // region == favorites ==

    private fun getFavorites(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            val favoritesString = sp.getString(SHARED_FAVORITES, null)
            // The list is reset first, so a missing key leaves favorites empty rather than stale.
            favorites = mutableListOf()
            favoritesString?.let {
                favorites = Gson().fromJson(
                    favoritesString,
                    object : TypeToken<MutableList<SavedSong>>() {}.type
                )
            }
        }
    }

    private fun getSearchTerms(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            val storedTerms = sp.getStringSet(SHARED_SEARCH_TERMS, hashSetOf<String>())
            searchTerms = storedTerms as HashSet<String>
        }
    }

    private fun save(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            it.edit().putString(SHARED_FAVORITES, Gson().toJson(favorites)).apply()
        }
    }

    private fun saveTerms(context: Context?) {
        val sp = getSP(context)
        sp?.let {
            it.edit().remove(SHARED_SEARCH_TERMS).apply()
            it.edit().putStringSet(SHARED_SEARCH_TERMS, searchTerms).apply()
        }
    }

    fun isFavorite(songTitle: String?): Boolean = getFavoriteWithTitle(songTitle) != null

    /**
     * Only the first matching entry is removed, and nothing is saved here; the toggle methods call
     * save afterwards.
     */
    fun removeFromFavorite(songTitle: String?) {
        getFavoriteWithTitle(songTitle)?.let {
            favorites.remove(it)
        }
    }

    /**
     * Matching is exact string equality on titles. A null or empty title on either side never
     * matches, so such songs never count as favorites.
     */
    fun getFavoriteWithTitle(songTitle: String?): SavedSong? {
        for (favorite in favorites) {
            favorite.title?.let { // If the favorite has a title
                if (
                    !TextUtils.isEmpty(favorite.title) &&
                    !TextUtils.isEmpty(songTitle) &&
                    favorite.title == songTitle
                ) {
                    return favorite
                }
            }
        }
        return null
    }

    /**
     * Returns false, without saving, for a null or already stored term. With five stored terms, a
     * new one goes first in a six-item list built in the set's iteration order, and the first five
     * are kept. The new term always survives, while the dropped term depends on that iteration
     * order.
     */
    fun addSearchTerm(context: Context?, searchTerm: String?): Boolean {
        if (searchTerm != null) {
            val terms = searchTerms.toMutableList()
            if (!searchTerms.contains(searchTerm)) {
                terms.add(0, searchTerm)
                searchTerms = (if (terms.size > 5) terms.subList(0, 5) else terms).toHashSet()
                saveTerms(context)
                return true
            }
        }
        return false
    }

    // ---

    fun toggleFavorite(context: Context?, channel: Channel?, song: CurrentSong?): Boolean {
        // Both song and channel are required; otherwise nothing changes and false is returned.
        // Favorites are matched by title alone, so the same title from another channel removes the
        // stored entry. After either branch, the whole list is rewritten to storage.
        song?.let { songRetrieved ->
            channel?.let { channelRetrieved ->
                val savedSong = SavedSong(songRetrieved, channelRetrieved)
                // Is or isn't a fav
                if (isFavorite(songRetrieved.title)) {
                    removeFromFavorite(songRetrieved.title)
                    FirebaseUtils.sendRemoveFromFavorites(context, channelRetrieved)
                } else {
                    FirebaseUtils.sendAddToFavorites(context, channelRetrieved)
                    favorites.add(savedSong)
                }
                save(context)
                // true
                return true
            }
        }
        return false
    }

    /**
     * Same toggle by title, but it stores the given SavedSong as is and sends no Firebase event.
     */
    fun toggleFavorite(context: Context?, song: SavedSong?): Boolean {
        song?.let { songRetrieved ->
            // Is or isn't a fav
            if (isFavorite(songRetrieved.title)) {
                removeFromFavorite(songRetrieved.title)
            } else {
                favorites.add(songRetrieved)
            }
            save(context)
            // true
            return true
        }
        return false
    }

    // endregion

    companion object {
        const val TAG = "SharedManager"
        private const val SHARED_FAVORITES = "SHARED_FAVORITES"
        private const val LAST_COOKIE_SHOWN = "SHARED_LAST_COOKIE_SHOWN"
        private const val SHARED_LAST_CHANNEL = "SHARED_LAST_CHANNEL"
        private const val SHARED_SETTINGS_VIBRATE = "SHARED_SETTINGS_VIBRATE"
        private const val SHARED_SETTINGS_AUTO_PLAY = "SHARED_SETTINGS_AUTO_PLAY"
        private const val SHARED_SEARCH_TERMS = "SHARED_SEARCH_TERMS"
    }

    /**
     * Holds a time as text in the form day, month, four-digit year, a dash, then hours, minutes
     * and seconds, so precision is one second.
     */
    class TimeStamp(val timestamp: String) : Serializable {

        companion object {
            /**
             * One formatter in the default locale is shared by getInstance and getDate, so both
             * use the same pattern.
             */
            private val dateFormat = SimpleDateFormat("ddMMyyyy-HHmmss", Locale.getDefault())

            fun getInstance(date: Date): TimeStamp =
                TimeStamp(dateFormat.format(date))
        }

        /**
         * Parsing fails with ParseException when the stored text does not fit the pattern.
         */
        @Throws(ParseException::class)
        fun getDate(): Date = dateFormat.parse(timestamp)
    }
}
