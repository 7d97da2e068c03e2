/*
 * Reaches the app-wide managers through the UnitedApp singleton and offers genre colour, icon and
 * resource helpers. Every manager accessor below chains from manager, so a null manager makes them
 * all null rather than throwing. Genre colours are darkened channel by channel and drawn as a
 * top-to-bottom oval gradient. Resource names are resolved at runtime against the app package.
 */
package gartetra.rmc2.ext

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import gartetra.rmc2.R
import gartetra.rmc2.application.UnitedApp
import gartetra.rmc2.model.Channel
import gartetra.rmc2.model.Genre
import gartetra.rmc2.model.mood.Mood

/**
 * The anonymous TypeToken subclass keeps T's type arguments past erasure, so
 * genericType<List<Channel>>() yields a full parameterized Type for Gson.
 */
inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

// Manager Ext
inline val sharedManager get() = manager?.sharedManager
inline val manager get() = UnitedApp.getInstance().manager
inline val radioManager get() = manager?.radioManager
inline val playerService get() = manager?.radioManager?.service

fun runCustomFeedBack() {
    manager?.customFeedBack()
}

fun Genre.getDarkerColor() = getColor()?.manipulateColor(0.5f)

/**
 * Scales red, green and blue by factor and keeps alpha unchanged; min caps factors above 1 at 255.
 * For example, red 200 with factor 0.5 becomes 100, and with factor 1.5 it becomes 300, capped to
 * 255.
 */
fun Int.manipulateColor(factor: Float): Int {
    val a = Color.alpha(this)
    val r = Math.round(Color.red(this) * factor)
    val g = Math.round(Color.green(this) * factor)
    val b = Math.round(Color.blue(this) * factor)

    return Color.argb(a,
        Math.min(r, 255),
        Math.min(g, 255),
        Math.min(b, 255))
}

/**
 * The first stop is the given colour and the second is darkened by darkerFactor. The oval is
 * genre_size square. A null colour returns null.
 */
fun Genre.getBackgroundGradient(context: Context, color: Int? = this.getColor(), darkerFactor: Float = 0.5f): Drawable? {
    if (color != null) {
        val darkerColor = color.manipulateColor(darkerFactor)
        val colors = intArrayOf(color, darkerColor)

        val actualSize = context.resources.getDimensionPixelOffset(R.dimen.genre_size)

        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
        gradientDrawable.shape = GradientDrawable.OVAL
        gradientDrawable.setSize(actualSize, actualSize)

        return gradientDrawable
    } else return null
}

fun Mood.getIconResource(context: Context): Int? = image.getResourceByName(context)

fun Genre.getIconResource(context: Context) = icon?.getResourceByName(context)

/**
 * Returns the first genre whose channel list contains this channel's lcn. The result is null when
 * there is no manager, no genres, or no match.
 */
fun Channel.getGenre() = UnitedApp.getInstance().manager?.genres?.find { it.channels?.contains(this.lcn) == true }

/**
 * getIdentifier returns 0 when no resource has this name.
 */
private fun String.getResourceByName(context: Context, resourceType: String = "drawable"): Int {
    return context.resources.getIdentifier(
        this,
        resourceType,
        context.packageName)
}

fun Context.getBitmapFromVectorDrawable(drawableId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, drawableId)

    drawable?.let {
        // The bitmap takes the drawable's intrinsic size, so that size must be positive;
        // createBitmap rejects zero or negative dimensions.
        val bitmap = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        it.setBounds(0, 0, canvas.width, canvas.height)

        it.draw(canvas)

        return bitmap
    }

    return null
}

/**
 * A null name throws NotFoundException, while an unknown name returns 0.
 */
fun Context.resIdByName(resIdName: String?, resType: String): Int {
    resIdName?.let {
        return resources.getIdentifier(it, resType, packageName)
    }
    throw Resources.NotFoundException()
}
