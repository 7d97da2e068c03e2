/*
 * Declares a Retrofit search call that, by default, asks the Italian store for one music track
 * matching the given term.
 */
package gartetra.rmc2.itunes.network

import gartetra.rmc2.itunes.model.ResponseITunes

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit interface for the iTunes search API.
 */
interface iTunesApi {

    /**
     * Only terms has no default, so callers normally pass just the search text.
     */
    @GET("/search")
    fun getSong(
        @Query("country") country: String = "it",
        @Query("entity") entity: String = "musicTrack",
        @Query("limit") limit: Int = 1,
        @Query("media") media: String = "music",
        @Query("term") terms: String
    ): Call<ResponseITunes>
}
