/*
 * Lays out children in a horizontal row and, after every horizontal scroll and layout pass,
 * reshapes each attached child by its distance from the list's horizontal centre. Scale falls
 * linearly from 1 at the centre to 0.7 at 30% of half the width. The child also shifts sideways
 * and upward, and its alpha goes to two of its nested views and to scrollEvent.
 */
package gartetra.rmc2.ui.widget.carousel

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CarouselLayoutManager(context: Context, private val verticalSpacing: Int = 0, private val horizontalSpacing: Int = 0, private var scrollEvent: (Int, Float) -> Unit) : LinearLayoutManager(context, HORIZONTAL, false) {
  private val mShrinkAmount = 0.3f
  private val mShrinkDistance = 0.3f

  override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
    return when (orientation) {
      HORIZONTAL -> {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        val midpoint = width / 2f
        val d0 = 0f
        val d1 = mShrinkDistance * midpoint
        val s0 = 1f
        val s1 = 1f - mShrinkAmount
        for (i in 0 until childCount) {
          val child = getChildAt(i) ?: continue
          // Each child must be a ViewGroup with nested views at indices 1 and 3.
          val nestedView = child as ViewGroup
          val childMidpoint = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2f
          // Example: width 1000 gives midpoint 500 and d1 150; a child centred at 420 has d 80, so
          // v = 1 - 0.3 * 80 / 150 = 0.84, alpha = 0.467, and it moves left by 0.533 *
          // horizontalSpacing.
          val d = Math.min(d1, Math.abs(midpoint - childMidpoint))
          val v = s0 + (s1 - s0) * (d - d0) / (d1 - d0)
          // Since s0 is 1, h reduces to the distance over midpoint, capped at 1, so the lift keeps
          // growing past d1 until it reaches verticalSpacing at the edges.
          val h = Math.abs(1 - s0 + (s1 - s0) * (Math.min(midpoint, Math.abs(midpoint - childMidpoint)) - d0) / (d1 - d0))
          child.scaleX = v
          child.scaleY = v
          val startOffset = if (midpoint - childMidpoint > 0) -1 else 1
          val translateX = (1f - v) / mShrinkAmount * horizontalSpacing * startOffset
          val translateY = -verticalSpacing * h
          nestedView.translationY = translateY
          nestedView.translationX = translateX
          val alpha = 1f - (1f - v) / mShrinkAmount
          nestedView.getChildAt(1).alpha = alpha
          nestedView.getChildAt(3).alpha = alpha
          // i is the index among attached children, not the adapter position.
          scrollEvent(i, alpha)
        }
        scrolled
      }
      else -> 0
    }
  }

  override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
    super.onLayoutChildren(recycler, state)
    try {
      // A zero scroll reapplies the effects to freshly laid out children without moving them; any
      // exception is printed and layout carries on.
      scrollHorizontallyBy(0, recycler, state)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  companion object {
    const val TAG = "CarouselLayoutManager"
  }

}
