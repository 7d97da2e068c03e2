/*
 * Turns ICY stream metadata into CurrentSong objects and hands each one to a callback on the main
 * thread. The init block builds an IcyHttpDataSourceFactory whose metadata listener handles every
 * title change: it cancels the previous parse, runs parseSongWithMetaInfo in GlobalScope, then
 * awaits the result on Dispatchers.Main to store currentSong and call onSongChanged. Parsing
 * splits the stream title on "~" and matches each piece by position to a bracketed field name in
 * metaDataFormat. Time fields go through parseDate and parseDuration.
 */
package gartetra.rmc2.player

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.exoplayer2.util.Util
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.PeriodFormatterBuilder
import gartetra.rmc2.model.CurrentSong
import saschpe.exoplayer2.ext.icy.IcyHttpDataSource
import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory

class SongParser(context: Context, onSongChanged: (CurrentSong)->Unit) {


    val icyHttpDataSourceFactory: IcyHttpDataSourceFactory
    /**
     * Last parsed song, written on the main thread after each parse finishes; null until the first
     * metadata event arrives.
     */
    var currentSong: CurrentSong? = null
    /**
     * Tilde-separated bracketed field names; null falls back to the default order. It is read when
     * each parse runs, so a change applies from the next title on.
     */
    var metaDataFormat: String? = null

    init {
        val userAgent = Util.getUserAgent(context, context.applicationInfo.name)
        icyHttpDataSourceFactory = IcyHttpDataSourceFactory.Builder(OkHttpClient.Builder().build())
            .setUserAgent(userAgent)
            .setIcyHeadersListener(object : IcyHttpDataSource.IcyHeadersListener{
                override fun onIcyHeaders(icyHeaders: IcyHttpDataSource.IcyHeaders) {
                    Log.d(TAG, String.format("onIcyHeaders: %s", icyHeaders.toString()))
                }

            })
            .setIcyMetadataChangeListener(object :IcyHttpDataSource.IcyMetadataListener{
                override fun onIcyMetaData(metadata: IcyHttpDataSource.IcyMetadata) {
                    Log.d(TAG, String.format("onIcyMetaData " + Date() + ": %s", metadata.toString()))
                    // Cancelling the previous title's parse makes its await throw, so its launch
                    // coroutine does not deliver an outdated song.
                    parserJob?.cancel()
                    val job = GlobalScope.async {
                        parseSongWithMetaInfo(metadata.streamTitle)
                    }
                    parserJob = job

                    // Awaiting on Main keeps the write to currentSong and the callback on the UI
                    // thread.
                    GlobalScope.launch(Dispatchers.Main) {
                        currentSong = job.await()
                        // The callback fires only while this title's job is not cancelled.
                        if(!job.isCancelled){
                            currentSong?.let {
                                onSongChanged(it)
                            }
                        }


                    }

                    Log.d(TAG, String.format("onIcyMetaData MetaData: %s", metadata.metadata.toString()))
                }

            }).build()

    }

    /**
     * Holds the newest parse so the next metadata event can cancel it; only the metadata listener
     * writes it.
     */
    private var parserJob: Deferred<CurrentSong>? = null


    /**
     * A null title skips all parsing and returns an empty CurrentSong with failedToLoad left at
     * its default.
     */
    private fun parseSongWithMetaInfo(metaInfo: String?): CurrentSong{
        val song = CurrentSong()
        metaInfo?.let {
            val stringSplit =
                it.split("~")
            val splitFormat =
                (metaDataFormat ?: "[artistName]~[trackTitle]~[albumName]~[year]~[isrc]~[duration]~[startTime]~[metadataInjectionTime]").split(
                    "~"
                )
            for (inc in splitFormat.indices) {
                // Pieces are matched by index. For example, "A~B" with the default format sets
                // artist A and title B and leaves the other fields unset. Extra pieces beyond the
                // format are ignored.
                if (stringSplit.size > inc) {

                    // Brackets are stripped before matching, and names not listed here are
                    // skipped.
                    when (splitFormat[inc].replace("[", "").replace("]", "")) {
                        "artistName" -> song.artist = stringSplit[inc]
                        "trackTitle" -> song.title = stringSplit[inc]
                        "albumName" -> song.album = stringSplit[inc]
                        "year" -> song.year = stringSplit[inc]
                        "isrc" -> song.isrc = stringSplit[inc]
                        "startTime" -> song.startTime = parseDate(stringSplit[inc])
                        "duration" -> song.duration = parseDuration(stringSplit[inc])
                        "metadataInjectionTime" -> song.metadataInjectionTime = parseDate(stringSplit[inc])
                    }
                }
            }
            song.apply {

                // endTime needs both values. For example, a duration of 205000 ms puts endTime 3
                // min 25 s after startTime.
                if (startTime != null && duration != null) {
                    endTime = DateTime(startTime).plus(
                        duration!!
                    ).toDate()
                }
                // An empty title or artist flags the song as failed, but its other fields are
                // still kept.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(artist)) {
                    failedToLoad = true
                }
            }

        }


        Log.d(TAG, "Song parsed $song")
        return song
    }

    private fun parseDuration(durationString: String): Long? {
        // Parses minutes and seconds of up to two digits each, so "03:25" gives 205000 ms. Empty
        // or unparseable text returns null after printing the stack trace.
        if (durationString.isNotEmpty()) {
            try {
                val periodFormatter = PeriodFormatterBuilder()
                    .maximumParsedDigits(2)
                    .appendMinutes()
                    .appendSeparator(":")
                    .appendSeconds()
                    .toFormatter()
                val period = periodFormatter.parsePeriod(durationString)
                val standardDuration = period.toStandardDuration()
                return standardDuration.millis
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Parse date with Joda-Time library
     */
    private fun parseDate(dateString: String): Date? {
        if (dateString.isNotEmpty()) {
            try {
                // A timestamp without its own offset is read as UTC. withZone keeps the same
                // instant, so the returned Date is not shifted by it. Empty or invalid text yields
                // null.
                val utcDateTime = DateTime(dateString, DateTimeZone.UTC)
                val dateTime = utcDateTime.withZone(DateTimeZone.getDefault())
                return dateTime.toDate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }



    companion object {
        const val TAG = "SongParser"
    }
}
