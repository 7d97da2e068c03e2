/*
 * Builds Retrofit service implementations for the given base URL, decoding responses with Gson
 * over an OkHttp client that caches responses on disk in the app's cache directory.
 */
package gartetra.rmc2.itunes.network

import android.content.Context

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class iTunesApiClient(private val apiBaseUrl: String) {

    private fun getBuilder() =
        Retrofit.Builder().baseUrl(apiBaseUrl)

    /**
     * Each call creates a new OkHttpClient, Cache and Retrofit instance; nothing is shared between
     * calls.
     */
    fun <T> getService(context: Context, serviceClass: Class<T>): T {
        val httpClient = OkHttpClient.Builder().apply {
            val cacheSize = (10 * 1024 * 1024).toLong() // 10mb cache
            cache(Cache(context.cacheDir, cacheSize))
        }

        return getBuilder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
            .create(serviceClass)
    }
}
