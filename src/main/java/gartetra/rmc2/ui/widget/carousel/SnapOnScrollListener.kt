/*
 * Reports snap positions from the given SnapHelper: during scrolling only when the position
 * changes, and on every return to idle even if it is unchanged, remembering the last value
 * reported.
 */
package gartetra.rmc2.ui.widget.carousel

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class SnapOnScrollListener(private val snapHelper: SnapHelper, private var onSnapPositionChangeListener: OnSnapPositionChangeListener? = null) : RecyclerView.OnScrollListener() {
  /**
   * Starts as NO_POSITION so the first real snap target counts as a change.
   */
  private var snapPosition = RecyclerView.NO_POSITION

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    maybeNotifySnapPositionChange(recyclerView, Behavior.NOTIFY_ON_SCROLL)
  }

  override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
      maybeNotifySnapPositionChange(recyclerView, Behavior.NOTIFY_ON_SCROLL_STATE_IDLE)
    }
  }

  private fun maybeNotifySnapPositionChange(recyclerView: RecyclerView, behavior: Behavior) {
    val snapPosition = snapHelper.getSnapPosition(recyclerView)
    val snapPositionChanged = this.snapPosition != snapPosition

    // This one listener produces both Behavior values, so a receiver can tell mid-scroll changes
    // from settled positions.
    if (snapPositionChanged || behavior === Behavior.NOTIFY_ON_SCROLL_STATE_IDLE) {
      onSnapPositionChangeListener?.onSnapPositionChange(snapPosition, behavior)
      this.snapPosition = snapPosition
    }
  }

  enum class Behavior {
    /**
     * Notify [OnSnapPositionChangeListener.onSnapPositionChange] every time
     * the [RecyclerView] gets scrolled.
     */
    NOTIFY_ON_SCROLL,

    /**
     * Only notify [OnSnapPositionChangeListener.onSnapPositionChange] when
     * the [RecyclerView] scrolling comes to rest.
     */
    NOTIFY_ON_SCROLL_STATE_IDLE
  }
}
