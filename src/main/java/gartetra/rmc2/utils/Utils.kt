/*
 * Small Context helpers: screen size in pixels, drawable lookup by resource name, and reading a
 * JSON asset into a typed object with Gson. parseJson reads the whole asset as text through
 * readFileFromAssets. It returns null instead of throwing when opening, reading or parsing fails.
 */
package gartetra.rmc2.utils

import android.content.Context
import android.util.DisplayMetrics
import android.util.Size
import android.view.WindowManager
import com.google.gson.Gson
import java.lang.reflect.Type
import gartetra.rmc2.ext.resIdByName

object Utils {

    fun getScreenSize(context: Context?): Size {
        val metrics = DisplayMetrics()
        // With a null context or no window manager, the metrics keep their zero defaults and the
        // result is a 0 by 0 size.
        val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        wm?.defaultDisplay?.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels
        return Size(screenWidth, screenHeight)
    }

    fun getDrawableRes(context: Context, resName: String?): Int? {
        return try {
            context.resIdByName(resName, "drawable")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun readFileFromAssets(context: Context, fileName: String) = context.assets.open(fileName).bufferedReader().use{
        it.readText()
    }

    /**
     * Gson builds the value from the given Type argument; T only fixes the declared return type.
     */
    inline fun <reified T> parseJson(context: Context, fileName: String, listType: Type): T? = try {
        Gson().fromJson(readFileFromAssets(context, fileName), listType)
    } catch (e: Exception) {
        null
    }

}
