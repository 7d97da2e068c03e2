/*
 * Logging helpers that write to Logcat under a shared tag that can be changed, at info level for p
 * and debug level for e. Most overloads swallow any exception thrown while logging; p(List) and
 * e(String) do not. stamp and stampFile format the current time in the default locale.
 */
package com.ixnelin.clicknbuy.debug

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Dbg {
    var TAG = "watsons"
    fun p(m: Any) {
        try {
            Log.i(TAG, m.toString())
        } catch (ignored: Exception) {
        }
    }

    fun p(m: String, grave: Boolean?) {
        try {
            Log.i(TAG, m)
            if (grave == null) {
                throw NullPointerException()
            }
        } catch (ignored: Exception) {
        }
    }

    fun p(m: String, tag: String) {
        try {
            Log.i(tag, m)
        } catch (ignored: Exception) {

        }
    }

    fun p(m: String) {
        try {
            Log.i(TAG, m)
        } catch (ignored: Exception) {
        }
    }

    fun p(m: List<*>) {
        Log.i(TAG, m.toString())
    }

    /**
     * When grave is true, the message is prefixed with the current stamp and passed to appendLog.
     */
    fun e(m: String, grave: Boolean) {
        try {
            Log.d(TAG, m)
            if (grave) {
                appendLog(stamp + ": " + m)
            }
        } catch (ignored: Exception) {
        }
    }

    fun e(m: String) {
        Log.d(TAG, m)
    }

    val stamp: String
        get() {
            // Each read formats the current time as day-month-year followed by 24-hour time.
            val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
            return sdf.format(Date())
        }
    val stampFile: String
        get() {
            // The same fields as stamp, with underscores in place of the dashes, spaces and
            // colons.
            val sdf = SimpleDateFormat("dd_MM_yyyy_HH_mm_ss", Locale.getDefault())
            return sdf.format(Date())
        }

    fun appendLog(text: String) {

    }

}
