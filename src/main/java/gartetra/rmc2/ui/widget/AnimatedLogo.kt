/*
 * Reveals a fixed logo drawable in three timed stages by drawing the image and then erasing parts
 * of it with masks that shrink over time. onLayout sizes a top-left block, a half-oval wedge and
 * five bars as fractions of the view's size. animateLogo copies those sizes back into the masks
 * and drives one ValueAnimator from 0 to 3, where each unit shrinks one mask. onDraw erases
 * whatever the masks still cover. With animated false, each layout clears every mask so the whole
 * logo shows.
 */
package gartetra.rmc2.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import kotlin.math.min

import gartetra.rmc2.R

class AnimatedLogo : ImageView {

    companion object {
        /**
         * Sweep of the wedge that masks the lower half of the oval; 180 covers the whole half, 0
         * covers nothing.
         */
        const val MAX_SWEEP_ANGLE = 180f
        /**
         * Property name for the single PropertyValuesHolder; with no target object it only keys
         * getAnimatedValue in the update listener.
         */
        const val LEFT_ANIMATION = "LEFT_ANIMATION"
    }

    private var animationDuration = 750L
    @Suppress("MemberVisibilityCanPrivate")
    var onAnimationEnd: (() -> Unit)? = null
    private var valueAnimator: ValueAnimator? = null
    /**
     * DST_IN keeps destination pixels scaled by source alpha, and a transparent source has alpha
     * 0, so every shape drawn with this paint erases the image under it.
     */
    private val removePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        color = Color.TRANSPARENT
    }
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FF0000")
    }
    /**
     * Geometry is computed on the first changed layout only; later size changes keep the first
     * rectangles.
     */
    private var firstInit = true
    private var sweepAngle = MAX_SWEEP_ANGLE
    private val leftTopRect = Rect()
    private val animatedLeftTopRect = Rect()
    private val arcRect = RectF()
    @Suppress("unused")
    var animated: Boolean = true
    private val bars = listOf(Rect(), Rect(), Rect(), Rect(), Rect())
    private val animatedBars = listOf(Rect(), Rect(), Rect(), Rect(), Rect())

    constructor(ctx: Context) : super(ctx) {
        init()
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        init()
    }

    constructor(ctx: Context, attrs: AttributeSet?, style: Int) : super(ctx, attrs, style) {
        init()
    }

    private fun init() {
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.web_radio_mc2)
        // A software layer makes the DST_IN erasing in onDraw act on the pixels this view has just
        // drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, Paint())
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed && firstInit) {
            firstInit = false
            val width = right - left
            val height = bottom - top
            // The block and bar masks reach 64.5% of the height; for example, height 100 gives
            // halfFull 64.5, truncated to 64 for the rectangles.
            val halfFull = height * 0.645

            leftTopRect.set(0, 0, (width * 0.37).toInt(), halfFull.toInt())
            animatedLeftTopRect.set(leftTopRect)
            // The oval runs from 2*halfFull - height - 1 to height, so its centre sits at about
            // halfFull; for height 100 it spans 28..100 with centre 64, and its lower half covers
            // rows 64 to 100.
            arcRect.set(0f, (halfFull - (height - halfFull)).toFloat() - 1, width.toFloat(), height.toFloat())

            val barWidth = (width * 0.049).toInt()
            val barDistance = (width * 0.034).toInt()

            // Bars are laid out from the right edge leftwards; for width 1000, barWidth 49 and gap
            // 34 give lefts of 951, 868, 785, 702 and 619.
            bars.forEachIndexed { index, rect ->
                val left = width - barDistance * index - barWidth * (index + 1)
                rect.set(left, 0, left + barWidth, halfFull.toInt())
                animatedBars[index].set(rect)
            }
        }

        // This runs on every layout pass, so a non-animated logo has its masks cleared again each
        // time.
        if (!animated) {
            animationCompleted()
        }
    }


    fun startAnimation(delay: Long = 0) {
        postDelayed(Runnable {
            animateLogo()
        }, delay)
    }

    private fun animateLogo() {
        // Cancelling the previous run still fires that run's end listener, so onAnimationEnd is
        // also invoked for an interrupted run.
        valueAnimator?.cancel()

        // Masks are reset to full size before starting, so the logo stays hidden through the 250
        // ms start delay.
        animatedLeftTopRect.set(leftTopRect)
        sweepAngle = MAX_SWEEP_ANGLE
        bars.forEachIndexed { index, it ->
            animatedBars[index].set(it)
        }

        valueAnimator = ValueAnimator().apply {
            // 0..1 reveals the top-left block, 1..2 the arc, 2..3 the bars
            setValues(
                PropertyValuesHolder.ofFloat(LEFT_ANIMATION, 0f, 3f)
            )
            duration = animationDuration
            interpolator = DecelerateInterpolator(0.85f)
            addUpdateListener {
                val progress = it.getAnimatedValue(LEFT_ANIMATION) as Float
                // Stage one moves the block mask's top down by bottom*progress; with bottom 64 and
                // progress 0.5 the top is 32, so the upper half of the block shows.
                val leftTopProgress = min(progress, 1f)
                animatedLeftTopRect.set(leftTopRect.left,
                    leftTopRect.top + (leftTopRect.bottom * leftTopProgress).toInt(),
                    leftTopRect.right,
                    leftTopRect.bottom)
                // Past 1, the wedge shrinks from 180 to 0 degrees, so progress 1.5 gives 90, while
                // the block mask stays at its clamped end value.
                if (progress >= 1f) {
                    val sweepAngleProgress = min(progress, 2f) - 1
                    sweepAngle = MAX_SWEEP_ANGLE * (1 - sweepAngleProgress)
                }
                if (progress >= 2f) {
                    // Bar masks shrink from the bottom up towards top 0; progress 2.25 leaves each
                    // one at 75% of its height.
                    val barsProgress = min(progress, 3f) - 2
                    bars.forEachIndexed { index, it ->
                        animatedBars[index].set(it.left,
                            it.top,
                            it.right,
                            (it.bottom * (1 - barsProgress)).toInt()
                        )
                    }
                }
                invalidate()
            }
            startDelay = 250
            start()
            // This listener is added after start(), and it still receives the end of this run.
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    this@AnimatedLogo.onAnimationEnd?.invoke()
                }
            })
        }
        invalidate()
    }

    private fun animationCompleted() {
        animatedLeftTopRect.set(leftTopRect.left,
            leftTopRect.bottom,
            leftTopRect.right,
            leftTopRect.bottom
        )
        bars.forEachIndexed { index, it ->
            animatedBars[index].set(it.left,
                it.top,
                it.right,
                it.top
            )
        }
        sweepAngle = 0f
        invalidate()

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // With useCenter true this draws a pie wedge that starts at 0 degrees, on the right, and
        // runs clockwise, so it covers the lower half of the oval.
        canvas?.drawArc(arcRect.left,
            arcRect.top,
            arcRect.right,
            arcRect.bottom,
            0f,
            sweepAngle,
            true,
            removePaint)
        canvas?.drawRect(animatedLeftTopRect, removePaint)
        animatedBars.forEach { canvas?.drawRect(it, removePaint) }
    }
}
