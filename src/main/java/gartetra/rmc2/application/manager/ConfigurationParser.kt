/*
 * Builds the genre, channel, mood and artist lists on a coroutine and hands them to a callback.
 * Artists come through Utils.parseJson, and the other lists come from configuration values through
 * the parse, parseList and parseJson chain. Each of these yields null on failure. Each genre then
 * gets the channels it names, kept in the genre's own order, before onCompletion receives all four
 * lists, any of which may be null.
 */
package gartetra.rmc2.application.manager

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import gartetra.rmc2.ConfigKey
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.model.Artist
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.model.mood.MoodWindow
import gartetra.rmc2.utils.Utils

object ConfigurationParser {

    const val TAG = "ConfigurationParser"

    fun fillConfiguration(
        app: UnitedApp,
        onCompletion: (genres: List<Genre>?, channels: List<Channel>?, moods: List<MoodWindow>?, artists: List<Artist>?) -> Unit
    ) {
        // GlobalScope.async without a dispatcher runs on Dispatchers.Default, so onCompletion is
        // invoked off the main thread.
        GlobalScope.async {
            val genres: List<Genre>?
            val channels: List<Channel>?
            val moods: List<MoodWindow>?

            val artistsTypeToken = object : TypeToken<List<Artist>>() {}.type
            // Artists are read from the file name artists.json rather than a ConfigKey, and a null
            // result passes through the nullable cast.
            val artists = Utils.parseJson(
                app,
                "artists.json",
                artistsTypeToken
            ) as List<Artist>?

            val channelsTypeToken = object : TypeToken<List<Channel>>() {}.type
            channels = parse(app, ConfigKey.Channels, channelsTypeToken)

            val genresTypeToken = object : TypeToken<List<Genre>>() {}.type
            genres = parse(app, ConfigKey.Genres, genresTypeToken)

            val moodsTypeToken = object : TypeToken<List<MoodWindow>>() {}.type
            moods = parse(app, ConfigKey.MoodsWindows, moodsTypeToken)

            genres?.forEach { genre ->
                var list: MutableList<Channel>? = null
                channels?.let {
                    // keep the genre's channels, ordered as listed in the genre
                    list = it.filter { channel ->
                        genre.channels?.contains(channel.lcn) ?: false
                    }.sortedWith(Comparator { o1, o2 ->
                        genre.channels?.let {
                            // Orders channels by their position in genre.channels: with
                            // genre.channels [5, 2, 9], comparing lcn 2 with lcn 9 gives index 1 <
                            // 2, so -1 puts 2 first.
                            val idx = it.indexOf(o1.lcn)
                            return@Comparator if (it.indexOf(o2.lcn) > idx) -1 else 1
                        }
                        0
                    })?.toMutableList()
                }

                // A genre gets an empty list when channels failed to parse or none of them match.
                genre.channelsList = list ?: mutableListOf()
                // Their return values are discarded, and these calls run on the worker thread
                // before onCompletion.
                genre.getColor()
                genre.getWallPaper(app)
                genre.getIconResource(app)
                genre.getIconResourceSel(app)
                genre.getChannelColorBackground()
                genre.getSelectedChannelColor()
            }

            onCompletion(genres, channels, moods, artists)

        }.apply {
            // Awaiting on the main dispatcher rethrows there any exception thrown inside the async
            // block.
            GlobalScope.launch(Dispatchers.Main) {
                this@apply.await()
            }
        }
    }

    private inline fun <reified T> parse(
        app: UnitedApp,
        key: ConfigKey,
        genericType: Type
    ): List<T>?{
        return parseList(app, key, genericType)
    }

    private inline fun <reified T> parseList(
        app: UnitedApp,
        key: ConfigKey,
        listType: Type
    ): List<T>? {
        return parseJson(app.getConfigurationValue(key), listType)
    }

    private inline fun <reified T> parseJson(
        configValue: Any?,
        listType: Type
    ): List<T>? {
        val gson = Gson()
        // The untyped configuration value is serialized back to JSON so Gson can rebuild it as the
        // typed list described by listType.
        val json = gson.toJson(configValue)
        // Any parse failure is logged and turned into null, which fillConfiguration passes to
        // onCompletion as it is.
        return try {
            gson.fromJson<List<T>>(json, listType)
        } catch (e: Exception) {
            Log.e(TAG, "failed to parse $configValue")
            e.printStackTrace()
            null
        }
    }
}
