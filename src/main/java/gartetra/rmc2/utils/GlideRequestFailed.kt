/*
 * Turns Glide's two-method RequestListener into one callback that runs when a drawable load fails.
 * Successful loads pass through untouched.
 */
package gartetra.rmc2.utils

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GlideRequestFailed(private val onRequestFailed: () -> Unit) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        onRequestFailed()
        // Returning true marks the failure as handled, so Glide does not apply its error drawable
        // to the target.
        return true
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide put the loaded drawable on the target as usual.
        return false
    }
}
