/*
 * Fills the view with a shape whose top edge is a single cubic curve from the top-left to the
 * top-right corner, dipping downward in between. The shape is painted with a flat colour and then
 * with a vertical gradient over it. onLayout rebuilds the path and gradient from the view's size
 * whenever the bounds change, and onDraw only replays them.
 */
package gartetra.rmc2.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Dark gradient background whose top edge is a shallow curve.
 */
class ViewBackgroundFavorite : View {

    // Declare path.
    private var path = Path()

    // Declare paint for path.
    private var paint = Paint()

    private var gradientPaint = Paint()

    private val startColor = Color.parseColor("#323232")
    private val endColor = Color.parseColor("#262626")

    /// The constructors;
    constructor(context: Context?) : super(context) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL
    }

    // Override the onLayout method.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            calculatePath(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            invalidate()
        }
    }

    private fun calculatePath(left: Float, top: Float, right: Float, bottom: Float) {
        // Only the size matters; the parent-relative position cancels out.
        val viewWidth = (right - left)
        val viewHeight = (bottom - top)


        path.reset()
        path.moveTo(0f, 0f)

        // The control points are fixed pixels, not dp. The curve's lowest point is at t = 2/3,
        // about 600 × 4/27 ≈ 89 px down, at x ≈ 14/27 of the width, slightly right of centre.
        path.cubicTo(0f, 0f, viewWidth / 2, 200f, viewWidth, 0f)

        // The right side, bottom and closing left side turn the curve into a solid region that
        // fills the rest of the view.
        path.lineTo(viewWidth, viewHeight)
        path.lineTo(0f, viewHeight)
        path.close()

        // The gradient shifts from startColor at mid-height to endColor at the bottom; CLAMP keeps
        // the upper half at startColor.
        val gradient= LinearGradient(
                0f,
                viewHeight * 0.5f,
                0f,
                viewHeight,
                startColor,
                endColor,
                Shader.TileMode.CLAMP)

        gradientPaint.shader = gradient
        gradientPaint.isDither = true
    }

    // Override the onDraw method to draw the path.
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The flat pass is drawn first and the gradient second, so the gradient is the colour that
        // ends up visible.
        canvas?.drawPath(path, paint)
        canvas?.drawPath(path, gradientPaint)
    }

}
