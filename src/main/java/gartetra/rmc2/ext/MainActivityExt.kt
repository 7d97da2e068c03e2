/*
 * Slides the fragment container up by a margin and shrinks its height by the same amount. If the
 * container has not been measured, the work is deferred until its first draw.
 */
package gartetra.rmc2.ext

import com.gartetra.common.utils.AnimationUtils
import gartetra.rmc2.R
import gartetra.rmc2.ui.activity.MainActivity
import gartetra.rmc2.ui.widget.MeasurableView

fun MainActivity.animateContainer(margin: Double) {
    if (findViewById<MeasurableView>(R.id.fragmentContainer).measuredHeight == 0) {
        // Not measured yet: wait for the first draw before shrinking
        findViewById<MeasurableView>(R.id.fragmentContainer).onDrawCompleted = object : MeasurableView.OnDrawCompleted {
            override fun onDrawCompleted() {
                // Clearing the callback first means the deferred shrink runs only once and not on
                // every later draw.
                findViewById<MeasurableView>(R.id.fragmentContainer).onDrawCompleted = null
                shrink(margin)
            }
        }
    } else {
        shrink(margin)
    }
}

private fun MainActivity.shrink(margin: Double) {
    // Both the 250 ms upward translation and the height shrink use the same margin, so the two
    // motions stay aligned.
    findViewById<MeasurableView>(R.id.fragmentContainer).animate().setStartDelay(0).setDuration(250).translationYBy(-margin.toFloat()).start()
    AnimationUtils.shrink(findViewById<MeasurableView>(R.id.fragmentContainer), -margin.toInt())
}

fun MainActivity.initTitle() {

}
