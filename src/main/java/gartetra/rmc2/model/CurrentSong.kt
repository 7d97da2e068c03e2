/*
 * Mutable holder for track metadata, timing and artwork, with loading and failure flags and a
 * creation timestamp.
 */
package gartetra.rmc2.model

import java.util.Date

/**
 * Equality includes data, so otherwise identical records created at different milliseconds differ.
 */
data class CurrentSong(
    var artist: String? = null,
    var title: String? = null,
    var album: String? = null,
    var year: String? = null,
    var isrc: String? = null,
    var duration: Long? = null,
    var startTime: Date? = null,
    var endTime: Date? = null,
    var metadataInjectionTime: Date? = null,
    var artwork: String? = null,
    var loading: Boolean = false,
    var failedToLoad: Boolean = false,
    val data: Date = Date(System.currentTimeMillis())
) {
    override fun toString(): String {
        return "Artist: $artist Title: $title Album: $album Year: $year Isrc: $isrc Duration: $duration " +
                "StartTime: $startTime EndTime: $endTime MetaDataInjectionTime: $metadataInjectionTime " +
                "Data: $data ArtWork: $artwork Loading: $loading"
    }

    /**
     * Only artist and title are checked; album, timings and artwork may still be null.
     */
    fun isNotEmpty() : Boolean {
        return (artist != null && title != null)
    }
}
