/*
 * A horizontal carousel that builds a CarouselLayoutManager from its XML spacing attributes and
 * snaps items with a LinearSnapHelper. It relays fade values to onScrollPercentage and snap
 * positions to onSnapPositionChangeListener, reading both fields on each event, so they can be set
 * after construction. scrollToSelected jumps and then snaps in a posted pass, and
 * setStartingPosition wraps that in a fade-in.
 */
package gartetra.rmc2.ui.widget.carousel

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import gartetra.rmc2.R
import gartetra.rmc2.ext.onAnimationEnd

class RecyclerCarousel : RecyclerView, OnSnapPositionChangeListener {
  var onScrollPercentage: OnScrollPercentage? = null
  var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null

  private var linearSnapHelper = LinearSnapHelper()

  /**
   * This constructor skips init, so it sets no layout manager or top spacing.
   */
  constructor(context: Context) : super(context) {
    if (!isInEditMode) {
      // This view is the snap listener because the public field is still null here;
      // onSnapPositionChange forwards to whatever is assigned later.
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    // Unclipped children and padding let the scaled, shifted items draw outside the list bounds
    // and scroll through the padding.
    clipToPadding = false
    clipChildren = false
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    if (!isInEditMode) {
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    clipToPadding = false
    clipChildren = false
    init(attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    if (!isInEditMode) {
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    clipToPadding = false
    clipChildren = false
    init(attrs)
  }

  private fun init(attrs: AttributeSet?) {
    if (this.isInEditMode) return
    val a = context.obtainStyledAttributes(attrs, R.styleable.RecyclerCarousel)
    val topSpacing = a.getDimensionPixelSize(R.styleable.RecyclerCarousel_topSpacing, 0)
    val horizontalSpacing = a.getDimensionPixelSize(R.styleable.RecyclerCarousel_horizontalSpacing, 0)
    // The layout manager lifts off-centre items by up to topSpacing, and this extra top padding
    // makes room for that lift.
    setPadding(paddingLeft, paddingTop + topSpacing, paddingRight, paddingBottom)
    layoutManager = CarouselLayoutManager(context, topSpacing, horizontalSpacing) { pos, alpha ->
      onScrollPercentage?.onScrollPercentage(pos, alpha)
    }
    a.recycle()
  }

  /**
   * Setup the initial view position; keep the view invisible until we've move it to the starting position
   * @param pos: Position to scroll to
   */
  fun setStartingPosition(pos: Int, onStartingPositionSelected: (() -> Unit)? = null) {
    clearAnimation()
    // The fade starts at once, before the posted snap in scrollToSelected runs, so the snap may
    // still be moving while the view fades in.
    alpha = 0f
    scrollToSelected(pos)
    animate().alpha(1f).onAnimationEnd {
      onStartingPositionSelected?.invoke()
    }.setDuration(250L).start()
  }

  /**
   * Scroll recycle view to selected position
   * @param selectedPosition: Position to snap to
   */
  fun scrollToSelected(selectedPosition: Int) {
    layoutManager?.scrollToPosition(selectedPosition)
    // Snap view position
    post {
      layoutManager?.findViewByPosition(selectedPosition)?.apply {
        layoutManager?.run {
          linearSnapHelper.calculateDistanceToFinalSnap(this, this@apply)?.also {
            // A zero distance means the jump already centred it: no scroll starts and the snap
            // listener hears nothing, so the position is reported here.
            if(it[0] != 0 || it[1] != 0) {
              smoothScrollBy(it[0], it[1])
            } else {
              onSnapPositionChange(selectedPosition, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE)
            }
          }
        }
      }
    }

  }

  /**
   * Reached both from snap scroll events and directly from scrollToSelected.
   */
  override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {
    onSnapPositionChangeListener?.onSnapPositionChange(position, behavior)
  }

  interface OnScrollPercentage {
    fun onScrollPercentage(pos: Int, percentage: Float)
  }

}
