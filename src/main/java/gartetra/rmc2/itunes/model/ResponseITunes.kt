package gartetra.rmc2.itunes.model

/**
 * The iTunes search API's answer: resultCount and the matching tracks.
 */
data class ResponseITunes(
    val resultCount: Int = 0,
    val results: List<Result>? = null
) {
    data class Result(
        val trackName: String? = null,
        val artistName: String? = null,
        val collectionName: String? = null,
        val artworkUrl100: String? = null
    )
}
