/*
 * A FrameLayout that inflates the channel layout as its only child and starts an endless pulse on
 * that child while it is being built. The child's alpha and scale swing back and forth together,
 * driven by one AnimatorSet. All three constructors repeat the same setup, so a change to the
 * pulse must be made in each of them. setBackground can be called any time after construction,
 * because the child is added before the animation starts.
 */
package gartetra.rmc2.ui.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import kotlinx.android.synthetic.main.view_channel.view.*

import gartetra.rmc2.R
import gartetra.rmc2.ext.getBackgroundGradient
import gartetra.rmc2.ext.inflate
import gartetra.rmc2.model.Genre

class PulsatingChannelSelector : FrameLayout {

    constructor(context: Context) : super(context) {

        val view = inflate(R.layout.view_channel, false)
        addView(view)

        // The container itself is scaled up by 10%, and this multiplies with the child's own
        // scale, so at its peak the child is drawn about 1.1 × 1.3 = 1.43 times its laid-out size.
        scaleX = 1.1f
        scaleY = 1.1f
        // The alpha animator is given only an end value, so it takes this 0.2 as its start and
        // cycles 0.2 → 0.5 → 0.2. The scale animator likewise runs from the default 1.0 to 1.3.
        view.alpha = 0.2f

        val pulseAnimator = AnimatorSet()
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f))

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        // REVERSE with INFINITE makes each 1500 ms pass play forward and then backward, so one
        // full pulse out and back takes 3000 ms and repeats without end.
        scaleAnimator.repeatCount = ValueAnimator.INFINITE
        scaleAnimator.repeatMode = ValueAnimator.REVERSE

        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        alphaAnimator.repeatMode = ValueAnimator.REVERSE

        // An interpolator set on an AnimatorSet is applied to its child animators, so both scale
        // and alpha slow down as they approach each turning point.
        pulseAnimator.interpolator = DecelerateInterpolator()
        pulseAnimator.playTogether(scaleAnimator, alphaAnimator)

        pulseAnimator.start()

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        val view = inflate(R.layout.view_channel, false)
        addView(view)

        scaleX = 1.1f
        scaleY = 1.1f
        view.alpha = 0.2f

        val pulseAnimator = AnimatorSet()
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f))

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        scaleAnimator.repeatCount = ValueAnimator.INFINITE
        scaleAnimator.repeatMode = ValueAnimator.REVERSE

        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        alphaAnimator.repeatMode = ValueAnimator.REVERSE

        pulseAnimator.interpolator = DecelerateInterpolator()
        pulseAnimator.playTogether(scaleAnimator, alphaAnimator)

        pulseAnimator.start()

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        val view = inflate(R.layout.view_channel, false)
        addView(view)

        scaleX = 1.1f
        scaleY = 1.1f
        view.alpha = 0.2f

        val pulseAnimator = AnimatorSet()
        val alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.5f)

        val scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1.3f),
                PropertyValuesHolder.ofFloat("scaleY", 1.3f))

        scaleAnimator.duration = ANIMATION_DURATION
        alphaAnimator.duration = ANIMATION_DURATION

        scaleAnimator.repeatCount = ValueAnimator.INFINITE
        scaleAnimator.repeatMode = ValueAnimator.REVERSE

        alphaAnimator.repeatCount = ValueAnimator.INFINITE
        alphaAnimator.repeatMode = ValueAnimator.REVERSE

        pulseAnimator.interpolator = DecelerateInterpolator()
        pulseAnimator.playTogether(scaleAnimator, alphaAnimator)

        pulseAnimator.start()
    }

    /**
     * Builds a drawable with the gradient extension from the genre's channel background colour and
     * sets it on the coloured view inside the inflated child, while the pulse keeps running.
     */
    fun setBackground(genre: Genre) {
        viewBackgroundColored.background = genre.getBackgroundGradient(context, genre.getChannelColorBackground(), 0.8f)
    }

    companion object {

        /**
         * Length in milliseconds of one forward pass of each animator.
         */
        const val ANIMATION_DURATION = 1500L

    }

}
