/*
 * Draws a filled shape whose top edge rises into a rounded bump, using coordinates laid out in a
 * fixed design width of realWidth. The shape is painted twice: first with a flat colour, then with
 * a vertical gradient over it. onLayout rebuilds the path and gradient only when the bounds
 * change. onDraw shifts the canvas by translateX so the design width sits centred in the view.
 * calculatePath recomputes x1, x3 and every y field from an 80 dp hole size, while x2, x4, x5, x6
 * and x7 keep whatever value they hold.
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

import com.gartetra.common.utils.SizeConverter

/**
 * Dark gradient background whose top edge rises into a rounded bump in the centre.
 */
class ViewBackgroundCarousel : View {

    // Declare path to hole.
    private val path = Path()

    // Declare paint for path.
    private var translateX = 0f
    /**
     * Paints the path in the flat start colour underneath the gradient pass.
     */
    private val paint = Paint()

    private val gradientPaint = Paint()

    private val debugPaint = Paint()

    private val startColor = Color.parseColor("#323232")
    private val endColor = Color.parseColor("#262626")

    /**
     * Design width for the curve coordinates; its half fixes the bump's centre, e.g. 1242 / 2 =
     * 621, which equals x5, the bump's peak.
     */
    var realWidth = 1242f
    var x1 = 502f
    var x3 = 740f
    var x2 = 692.24f
    var x4 = 549.76f
    var x5 = 621f
    var x6 = 914f
    var x7 = 326.69f
    var y1 = 129.85f
    var y2 = 57.76f
    var y3 = 200.03f
    var y4 = 169.53f

    /// The constructors;
    constructor(context: Context?) : super(context) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Set fill type.
        path.fillType = Path.FillType.EVEN_ODD
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = startColor

        gradientPaint.flags = Paint.ANTI_ALIAS_FLAG
        gradientPaint.style = Paint.Style.FILL

        debugPaint.color = Color.RED
    }

    // Override the onLayout method.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The rectangle is relative to the parent, but only differences between its edges are
        // used, so a move alone would produce the same path.
        if (changed) {
            calculatePath(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            invalidate()
        }
    }

    private fun calculatePath(left: Float, top: Float, right: Float, bottom: Float) {

        val offsetMax = SizeConverter.convertDpToPixel(4f, context)

        val holeWidth = SizeConverter.convertDpToPixel(80f, context)
        val holeHeight = holeWidth

        val halfWidth = realWidth / 2f

        val halfHoleWidth = holeWidth / 2f

        // If 80 dp converts to 240 px and 4 dp to 12 px, then x1 = 621 − 120 − 12 = 489 and x3 =
        // 621 + 120 + 12 = 753, the two feet of the bump.
        x1 = halfWidth - halfHoleWidth - offsetMax
        x3 = halfWidth + halfHoleWidth + offsetMax

        // All heights scale with the hole: with 240 px, y1 = 180, y2 = 60 and y4 = 204, and y3 =
        // 240 is the lowest control point.
        y3 = holeHeight


        y1 = holeHeight * 0.75f
        y2 = holeHeight * 0.25f

        y4 = holeHeight * 0.85f

        // Centre the design width inside the actual view width.
        translateX = right - left - realWidth
        // Halving gives equal margins on both sides. For example, a 1080 px view gives (1080 −
        // 1242) / 2 = −81, which crops the design evenly on both sides.
        translateX /= 2f

        val offset = translateX


        // width and −offset are the view's right and left edges in design coordinates. With offset
        // −81 they are 1161 and 81, which the canvas shift maps back to 1080 and 0.
        val width = right - left - offset

        val height = bottom - top

        path.reset()
        path.moveTo(x1, y1)
        path.cubicTo(x1, y2, x4, 0f, x5, 0f)
        path.cubicTo(x2, 0f, x3, y2, x3, y1)
        path.cubicTo(x3, y3, x6, y3, width, y4)
        path.lineTo(width, height)
        path.lineTo(-offset, height)
        path.lineTo(-offset, y4)
        path.cubicTo(x7, y3, x1, y3, x1, y1)

        path.close()

        // The gradient runs from half the height to the bottom. CLAMP holds startColor above the
        // midpoint, so the colour only changes in the lower half.
        val gradient= LinearGradient(
                -offset,
                height * 0.5f,
                -offset,
                height,
                startColor,
                endColor,
                Shader.TileMode.CLAMP)

        gradientPaint.shader = gradient
        gradientPaint.isDither = true
    }

    // Override the onDraw method to draw the path.
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // This shift must match the translateX computed during layout. Before the first layout the
        // path is empty, so nothing is drawn.
        canvas?.translate(translateX, 0f)
        canvas?.drawPath(path, paint)
        canvas?.drawPath(path, gradientPaint)
    }

}
