/*
 * Animates a ProgressBar's progress between two values over the animation's duration.
 * startAnimation takes the bar's current progress as the start, so each new call continues from
 * wherever the bar is.
 */
package gartetra.rmc2.utils

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

class ProgressBarAnimation(private val progressBar: ProgressBar, private val from: Float, private val to: Float) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // Linear interpolation truncated to an int; e.g. going from 20 to 80 at time 0.5 gives 50.
        val value = from + (to - from) * interpolatedTime
        progressBar.progress = value.toInt()
    }

    companion object {
        fun startAnimation(progressBar: ProgressBar, to: Float, animDuration: Long = 500) {
            // Runs on the view's UI thread queue, and any running animation is cleared before the
            // new one starts.
            progressBar.post {
                progressBar.clearAnimation()
                val anim = ProgressBarAnimation(progressBar, progressBar.progress.toFloat(), to)
                anim.duration = animDuration
                progressBar.startAnimation(anim)
            }
        }
    }

}
