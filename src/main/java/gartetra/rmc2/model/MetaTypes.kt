/*
 * Holds shared string keys for track metadata fields, so code writing and reading them uses
 * identical spellings.
 */
package gartetra.rmc2.model

object MetaTypes {
    const val ARTIST = "artistName"
    const val TITLE = "trackTitle"
    const val ALBUM = "albumName"
    const val ISRC = "isrc"
    const val YEAR = "year"
    const val META_DATA_INJECTION_TIME = "metadataInjectionTime"
    const val START_TIME = "startTime"
    const val DURATION = "duration"
}
