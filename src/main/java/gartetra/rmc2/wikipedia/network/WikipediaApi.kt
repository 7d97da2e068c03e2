/*
 * Declares two MediaWiki query searches and builds a Retrofit client for them. Each call pairs a
 * page generator with list=search and returns extracts, terms and thumbnails, which Gson parses
 * into WikipediaResponse. create takes the base URL from a string resource and uses OkHttp with a
 * 10 MB disk cache.
 */
package gartetra.rmc2.wikipedia.network

import android.content.Context

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import gartetra.rmc2.R
import gartetra.rmc2.wikipedia.model.WikipediaResponse

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface WikipediaApi {

    /**
     * gpssearch drives the prefix generator for up to 15 pages, while srsearch feeds list=search,
     * limited to one hit and asking for a spelling suggestion.
     */
    @GET("?uselang=it&gpsoffset=0&format=json&exlimit=15&gpslimit=15&maxage=7200&srwhat=text&piprop=thumbnail&smaxage=7200&converttitles=1&srinfo=suggestion&gpsnamespace=0&pithumbsize=200&srlimit=1&srnamespace=0&generator=prefixsearch&continue=&redirects=1&formatversion=2&action=query&prop=extracts%7Cpageterms%7Cpageimages&pilimit=15&exintro=1&list=search&explaintext=1")
    fun searchForContent(@Query("gpssearch") gpsQuery:String, @Query("srsearch") srQuery:String): Call<WikipediaResponse> //Title

    //Generic searcher
    @GET("?list=search&gsrlimit=15&redirects=1&exintro=1&continue=&converttitles=1&srinfo=suggestion&gsroffset=0&explaintext=1&sroffset=0&gsrnamespace=0&pithumbsize=200&srwhat=text&maxage=7200&uselang=it&prop=extracts%7Cpageterms%7Cpageimages&pilimit=15&piprop=thumbnail&action=query&format=json&smaxage=7200&exlimit=1&srlimit=1&srnamespace=0&generator=search&formatversion=2")
    fun searchForContentFullText(@Query("gsrsearch") gsrQuery:String, @Query("srsearch") srQuery:String): Call<WikipediaResponse>

    companion object {
        // When false, the interceptor stays at Level.NONE and logs nothing.
        val LOG = false
        fun create(context: Context): WikipediaApi {
            val url = context.getString(R.string.wiki_api_baseurl)
            val logInterceptor = HttpLoggingInterceptor()
            logInterceptor.level = if(LOG) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE

            // maxage and smaxage of 7200 in both queries ask the API for two-hour caching headers,
            // which this cache can then honour.
            val httpCacheDirectory = File(context.cacheDir, "cache")
            val cacheSize = 10 * 1024 * 1024 // 10 MB
            val cache = Cache(httpCacheDirectory, cacheSize.toLong())

            val client = OkHttpClient.Builder()
                    .addInterceptor(logInterceptor)
                    .cache(cache)
                    .build()

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .baseUrl(url)
                    .build()

            return retrofit.create(WikipediaApi::class.java)
        }
    }
}
