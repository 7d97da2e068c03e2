/*
 * Gives a ViewPager that ignores all touch input, so pages change only through code, and whose
 * page changes animate over a fixed duration. Each constructor swaps ViewPager's private mScroller
 * field for a FixedSpeedScroller by reflection. If that fails, the error is printed and scroller
 * is left unset, and forceToPosition depends on it being set.
 */
package gartetra.rmc2.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller

import androidx.viewpager.widget.ViewPager

import java.lang.reflect.Field

class NonSweepablePager : ViewPager {

    private lateinit var scroller: FixedSpeedScroller

    constructor(context: Context) : super(context) {
        try {
            scroller = FixedSpeedScroller(this, context)

            val scrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        try {
            scroller = FixedSpeedScroller(this, context)

            val scrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, scroller)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drops the duration to zero so setCurrentItem jumps at once, then restores 1500 ms for later
     * animated changes.
     */
    fun forceToPosition(pos: Int) {
        scroller.mDuration = 0
        setCurrentItem(pos)
        scroller.mDuration = 1500

    }

    /**
     * Returning false lets child views still receive touches while the pager itself never starts a
     * drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Swipes that reach the pager are not consumed, so they cannot move pages.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    class FixedSpeedScroller : Scroller {
        private val pager : NonSweepablePager
        /**
         * Scroll duration in milliseconds, used in place of any duration ViewPager asks for.
         */
        var mDuration = 1500

        constructor(pager: NonSweepablePager, context: Context) : super(context) {
            this.pager = pager
        }

        constructor(pager: NonSweepablePager, context: Context, interpolator: Interpolator) : super(context,
            interpolator) {
            this.pager = pager
        }

        constructor(pager: NonSweepablePager, context: Context, interpolator: Interpolator, flywheel: Boolean) : super(context,
            interpolator,
            flywheel) {
            this.pager = pager
        }

        /**
         * The duration argument is ignored in favour of mDuration.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, mDuration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, mDuration)
        }
    }
}
