/*
 * Helpers for the car UI: detecting car UI mode, drawing drawables into bitmaps and tinting them,
 * counting app tasks, and turning a search query into a channel selection. playFromSearchQuery
 * normalizes the query with convertToSearchableArtistKey. It then tries three matchers in turn:
 * channel name, artist catalogue, then genre. It stops at the first one that selects a channel
 * through ApplicationManager.setSelectedChannel. These helpers keep no state of their own; all
 * lookups read the ApplicationManager passed in.
 */
package gartetra.rmc2.utils

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import gartetra.rmc2.application.ApplicationManager
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.getGenre

open class AndroidAutoUtils {

    companion object {

        fun isCarUiMode(c: Context): Boolean {
            val uiModeManager = c.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
        }

        /**
         * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap and returns null
         * only when the resource cannot be loaded. Below Lollipop the drawable is wrapped and
         * mutated so its state is not shared with other users of the same resource.
         */
        fun getBitmapFromVectorDrawable(context: Context, drawableId: Int): Bitmap? {
            var drawable = ContextCompat.getDrawable(context, drawableId) ?: return null

            drawable = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.wrap(drawable).mutate()
            } else {
                drawable
            }

            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        /**
         * Returns a mutable copy that is redrawn onto itself through a LightingColorFilter, so the
         * source bitmap is left as it was. The filter scales each RGB channel by the matching
         * channel of color and adds 1 to blue. For example, color 0xFF0000 keeps red, zeroes green
         * and leaves blue at 1.
         */
        fun changeBitmapColor(sourceBitmap: Bitmap, color: Int): Bitmap {
            val resultBitmap = sourceBitmap.copy(sourceBitmap.config!!, true)
            val paint = Paint()
            paint.colorFilter = LightingColorFilter(color, 1)
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(resultBitmap, 0f, 0f, paint)
            return resultBitmap
        }

        /**
         * True only when ActivityManager lists exactly one task for this app; zero tasks or
         * several tasks give false.
         */
        fun checkAppWasKilled(): Boolean {
            val am = UnitedApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var count = 0
            for (task in am.appTasks) {
                count++
            }
            return count == 1
        }

        // Strips spaces, commas, apostrophes and common accents so names can be matched loosely
        fun convertToSearchableArtistKey(artistName: String?): String {
            if (artistName != null) {
                return artistName
                    .replace(" ", "")
                    .replace(",", "")
                    .replace("'", "")
                    .replace("é", "e")
                    .replace("è", "e")
                    .replace("ò", "o")
                    .replace("à", "a")
                    .toLowerCase()
            }
            // A null name gives an empty key.
            return ""
        }

        // Empty query resumes the last channel; otherwise tries channel name, then artist, then genre
        fun playFromSearchQuery(manager: ApplicationManager?, query: String?) {
            Log.e("PLAY FROM SEARCH", query ?: "null")
            if (manager != null) {
                if (TextUtils.isEmpty(query)) {
                    // With no remembered last channel, the first channel of the first genre is
                    // used instead.
                    val lastChannel = manager.sharedManager.lastChannel
                        ?: manager.genres?.first()?.channelsList?.first()
                    if (lastChannel != null) {
                        // The channel is reselected only if a genre with exactly its genre name
                        // exists; otherwise nothing happens.
                        val genre = manager.genres?.firstOrNull { it.name.equals(lastChannel?.genre) }
                        if (genre != null) {
                            manager.setSelectedChannel(genre, lastChannel)
                        }
                    }
                } else {
                    val key = convertToSearchableArtistKey(query)

                    val matchingChannels = manager.channels?.filter {
                        // Matches when the normalized query contains the normalized channel name,
                        // e.g. "Play Radio One" becomes "playradioone", which contains "radioone".
                        // Channels whose raw name has 3 characters or fewer are skipped.
                        key.contains(convertToSearchableArtistKey(it.name)) && it.name.length > 3
                    }
                    if (matchingChannels != null && matchingChannels.isNotEmpty()) {
                        // If several channels match, one is picked at random.
                        val channel = matchingChannels.random()
                        manager.setSelectedChannel(channel.getGenre(), channel)
                        return
                    }

                    // toMap keeps the last pair for each key, so artists whose names normalize to
                    // the same key collapse into the last one.
                    val artistsMap = manager.artists?.map { convertToSearchableArtistKey(it.artist) to it }?.toMap()
                    if (artistsMap != null) {
                        val matchingKeys = artistsMap.keys.filter {
                            // Accepts an artist key found inside the query, or the query found
                            // inside an artist key longer than 3 characters; e.g. query "blue"
                            // matches key "bluemoonband".
                            key.contains(it) || (it.contains(key) && it.length > 3)
                        }
                        if (matchingKeys.isNotEmpty()) {
                            val matchingKey = matchingKeys.random()
                            Log.e("KEY", matchingKey)
                            // A random lcn of the chosen artist is resolved to a channel by lcn.
                            // If either step yields nothing, control falls through to the genre
                            // match.
                            val lcn = artistsMap[matchingKey]?.channels?.random()
                            if (lcn != null) {
                                val channel = manager.channels?.firstOrNull { it.lcn == lcn }
                                if (channel != null) {
                                    Log.e("KEY", "${channel.lcn} ${channel.name}")
                                    manager.setSelectedChannel(channel.getGenre(), channel)
                                    return
                                }
                            }
                        }
                    }

                    // Only the first space-separated word of the raw, unnormalized query is
                    // compared, ignoring case, with genre names. For example, "Rock classics"
                    // picks a random channel of a genre named "rock". If no genre matches, nothing
                    // is selected.
                    val words = query?.split(" ")
                    val genre = manager.genres?.firstOrNull {
                        it.name?.equals(words?.first(), true) ?: false
                    }
                    if (genre != null) {
                        manager.setSelectedChannel(genre, genre.channelsList.random())
                    }
                }
            }
        }

    }

}
