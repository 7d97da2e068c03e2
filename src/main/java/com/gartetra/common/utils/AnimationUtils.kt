package com.gartetra.common.utils

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

object AnimationUtils {

    private const val FADE_IN_DURATION = 300L
    private const val SHRINK_DURATION = 250L

    @JvmStatic
    fun loadAnimation(context: Context, id: Int): Animation =
        android.view.animation.AnimationUtils.loadAnimation(context, id)

    /**
     * Fades the view in from transparent to its own alpha.
     */
    @JvmStatic
    fun fadeIn(view: View) {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = FADE_IN_DURATION
        view.startAnimation(animation)
    }

    /**
     * Animates the view's height from its measured height to that height minus by, so a negative
     * value makes it taller. The end height is never below 0.
     */
    @JvmStatic
    fun shrink(view: View, by: Int) {
        val from = view.measuredHeight
        val to = (from - by).coerceAtLeast(0)
        val animator = ValueAnimator.ofInt(from, to)
        animator.duration = SHRINK_DURATION
        animator.addUpdateListener {
            view.layoutParams?.let { params ->
                params.height = it.animatedValue as Int
                view.layoutParams = params
            }
        }
        animator.start()
    }
}
