/*
 * View helpers: inflating a layout into a parent without attaching it by default, an end callback
 * for property animators, and preset view animations. Each preset first clears any running
 * animation.
 */
package gartetra.rmc2.ext

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import gartetra.rmc2.R

fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View
        = LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

fun ViewPropertyAnimator.onAnimationEnd(onAnimationEnd: () -> Unit): ViewPropertyAnimator  {
    // setListener replaces any listener already on this animator. Because a view reuses its
    // animator, the callback also stays set for later animations unless it is replaced.
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            onAnimationEnd()
        }
    })
    return this
}

fun View.moveInBottom(newDuration: Long? = null) {
    // Clearing first stops any animation still running on the view before the new one starts.
    this.clearAnimation()
    val animation = AnimationUtils.loadAnimation(context, R.anim.move_in_view_bottom)
    // A null duration keeps the duration defined in the animation resource.
    newDuration?.apply {
        animation.duration = newDuration
    }
    this.startAnimation(animation)
}

fun View.moveOutBottom(newDuration: Long? = null) {
    this.clearAnimation()
    val animation = AnimationUtils.loadAnimation(context, R.anim.move_out_bottom)
    newDuration?.apply {
        animation.duration = newDuration
    }
    this.startAnimation(animation)
}

/**
 * Cancels any running animation before starting the click feedback, so repeated clicks restart it.
 */
fun View.onClickAnimation() {
    this.clearAnimation()
    this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.click_animation))
}
