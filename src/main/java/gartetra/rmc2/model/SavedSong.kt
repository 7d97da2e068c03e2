/*
 * Captures a CurrentSong's artist, title, album and artwork along with its channel in a
 * Serializable record.
 */
package gartetra.rmc2.model

import java.io.Serializable

class SavedSong(
    song: CurrentSong,
    val channel: Channel?
 ) : Serializable {
    val artist = song.artist
    var title = song.title
    var album = song.album
    var artwork = song.artwork
}
