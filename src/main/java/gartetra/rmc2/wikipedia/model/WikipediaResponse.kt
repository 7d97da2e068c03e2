package gartetra.rmc2.wikipedia.model

/**
 * The MediaWiki action=query answer in formatversion=2, where query.pages is a list.
 */
data class WikipediaResponse(
    val query: Query? = null
) {
    data class Query(
        val pages: List<Page>? = null
    )

    data class Page(
        val title: String? = null,
        val extract: String? = null,
        val thumbnail: Thumbnail? = null
    )

    data class Thumbnail(
        val source: String? = null
    )
}
