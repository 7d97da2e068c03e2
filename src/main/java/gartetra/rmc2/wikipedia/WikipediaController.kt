/*
 * Looks up a Wikipedia extract for an artist and hands the parsed response to a callback. The API
 * service is created once at construction, and both lookups go through the string version. That
 * version quotes the main artist name and runs one search, then runs a full-text search only when
 * the first page has no extract.
 */
package gartetra.rmc2.wikipedia

import android.content.Context
import android.text.TextUtils
import gartetra.rmc2.ext.SimpleCall
import gartetra.rmc2.model.Artist
import gartetra.rmc2.wikipedia.model.WikipediaResponse
import gartetra.rmc2.wikipedia.network.WikipediaApi

class WikipediaController(val context: Context) {

    companion object {
        private const val TAG = "wikipediaController"
    }

    internal var wikipediaApiService :WikipediaApi? = null

    init {
        wikipediaApiService = WikipediaApi.create(context)
    }

    fun getWikiPageInfo( artist: Artist, onDataReceived : (WikipediaResponse?) -> Unit){
        getWikiPageInfo( artist.artist, onDataReceived )
    }

    /**
     * For example, "Adele ft. Bob & Cy" is cut at "ft." and becomes "\"Adele \"", keeping the
     * trailing space inside the quotes.
     */
    fun getWikiPageInfo( artist: String, onDataReceived : (WikipediaResponse?) -> Unit){

        // Strip featured artists so the search targets the main artist only
        val searchString = "\""+artist.substringBefore("ft.").substringBefore("feat").substringBefore("&")+"\""

        wikipediaApiService?.searchForContent(searchString, searchString)?.enqueue(object : SimpleCall<WikipediaResponse>({call, response, throwable  ->

            val wikipediaResponse = response?.body()
            // Only the first page's extract is checked, and an empty page list yields null.
            val extract = wikipediaResponse?.query?.pages?.let {
                if ( it.isEmpty() )
                    null
                else
                    it.first()?.extract
            }

            // TextUtils.isEmpty treats both null and "" as empty, so either one triggers the
            // fallback search.
            if ( !TextUtils.isEmpty(extract) ){
                onDataReceived( wikipediaResponse )
            }
            else{
                // No usable extract from the first search, fall back to the second endpoint
                wikipediaApiService?.searchForContentFullText(searchString, searchString)?.enqueue(object : SimpleCall<WikipediaResponse>({call, response, throwable  ->
                    onDataReceived(response?.body())
                }){})

            }



        }){})

    }




}
