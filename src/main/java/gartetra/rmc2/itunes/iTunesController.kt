package gartetra.rmc2.itunes

import android.content.Context

import gartetra.rmc2.ConfigKey
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.ext.SimpleCall
import gartetra.rmc2.itunes.model.ResponseITunes
import gartetra.rmc2.itunes.network.iTunesApi
import gartetra.rmc2.itunes.network.iTunesApiClient
import gartetra.rmc2.model.CurrentSong

/**
 * Looks the song up in the iTunes search API and hands it back with the first result's artwork.
 */
class iTunesController(private val context: Context) {

    /**
     * onSongReceived gets a copy of the song with the artwork of the first result; with no result,
     * no artwork or an error it gets the song as it was.
     */
    fun getSongFromITunes(song: CurrentSong, onSongReceived: (CurrentSong) -> Unit) {
        try {
            val apiUrl = UnitedApp.getInstance().getConfigurationValue<String>(ConfigKey.iTunesApiUrl)
            iTunesApiClient(apiUrl).getService(context, iTunesApi::class.java)
                .getSong(terms = "${song.artist} ${song.title}")
                .enqueue(object : SimpleCall<ResponseITunes>({ _, response, _ ->
                    val artwork = response?.body()?.results?.firstOrNull()?.artworkUrl100
                    onSongReceived(if (artwork != null) song.copy(artwork = artwork) else song)
                }) {})
        } catch (e: Exception) {
            // A missing or malformed iTunesApiUrl: the song stays as it was.
            e.printStackTrace()
            onSongReceived(song)
        }
    }
}
