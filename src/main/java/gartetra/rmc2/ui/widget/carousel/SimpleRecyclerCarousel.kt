/*
 * A RecyclerView that snaps items with a LinearSnapHelper and forwards snap positions to an
 * optional listener. Unlike RecyclerCarousel, it reads no attributes and installs no layout
 * manager, so the caller must set one.
 */
package gartetra.rmc2.ui.widget.carousel

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class SimpleRecyclerCarousel : RecyclerView, OnSnapPositionChangeListener {
  var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null

  private var linearSnapHelper = LinearSnapHelper()

  constructor(context: Context) : super(context) {
    // Registered as listener now because the public field is set later; onSnapPositionChange
    // forwards to it.
    if (!isInEditMode) {
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    clipToPadding = false
    clipChildren = false
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    if (!isInEditMode) {
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    clipToPadding = false
    clipChildren = false
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    if (!isInEditMode) {
      attachSnapHelperWithListener(linearSnapHelper, onSnapPositionChangeListener = this)
    }
    clipToPadding = false
    clipChildren = false
  }

  /**
   * Scroll recycle view to selected position
   * @param selectedPosition: Position to scroll to
   */
  fun scrollToSelected(selectedPosition: Int) {
    // Jumps without the snap correction RecyclerCarousel adds, so the item may rest off-centre.
    layoutManager?.scrollToPosition(selectedPosition)
  }

  override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {
    onSnapPositionChangeListener?.onSnapPositionChange(position, behavior)
  }

}
