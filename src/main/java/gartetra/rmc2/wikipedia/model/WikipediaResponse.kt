package gartetra.rmc2.wikipedia.model

/**
 * The MediaWiki action=query answer in formatversion=2, where query.pages is a list. When no page
 * is found the answer leaves pages (or the whole query) out: both then stay empty, not null.
 */
data class WikipediaResponse(
    val query: Query? = Query()
) {
    data class Query(
        val pages: List<Page>? = emptyList()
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
