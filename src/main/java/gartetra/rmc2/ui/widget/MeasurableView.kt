/*
 * Calls a listener after a layout pass in which the FrameLayout's bounds changed, so a caller can
 * read final sizes once they are known.
 */
package gartetra.rmc2.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MeasurableView : FrameLayout {
    var onDrawCompleted: OnDrawCompleted? = null
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layouts that keep the same size and position skip the callback, so it fires once per
        // real change.
        if (changed) {
            onDrawCompleted?.onDrawCompleted()
        }
    }

    interface OnDrawCompleted {
        fun onDrawCompleted()
    }
}
