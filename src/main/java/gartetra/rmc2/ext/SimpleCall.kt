/*
 * Turns Retrofit's two callbacks into one lambda. On success the throwable is null, and on failure
 * the response is null.
 */
package gartetra.rmc2.ext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class SimpleCall<T>(private val callback: (Call<T>, Response<T>?, Throwable?) -> Unit): Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>?) {
        callback(call, response, null)
    }

    override fun onFailure(call: Call<T>, t: Throwable?) {
        callback(call, null, t)
    }
}
