package gartetra.rmc2.ui.widget.carousel

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Adapter position of the view this SnapHelper would snap to, or NO_POSITION when there is no
 * layout manager or no view to snap.
 */
fun SnapHelper.getSnapPosition(recyclerView: RecyclerView): Int {
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    val snapView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
    return layoutManager.getPosition(snapView)
}

/**
 * Attaches the SnapHelper and reports snap positions to the listener. NOTIFY_ON_SCROLL passes on
 * every report (changes while scrolling and each rest); NOTIFY_ON_SCROLL_STATE_IDLE only the rests.
 */
fun RecyclerView.attachSnapHelperWithListener(
    snapHelper: SnapHelper,
    behavior: SnapOnScrollListener.Behavior = SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
    onSnapPositionChangeListener: OnSnapPositionChangeListener
) {
    snapHelper.attachToRecyclerView(this)
    val listener = if (behavior == SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL) onSnapPositionChangeListener
    else OnSnapPositionChangeListener { position, reported ->
        if (reported == behavior) onSnapPositionChangeListener.onSnapPositionChange(position, reported)
    }
    addOnScrollListener(SnapOnScrollListener(snapHelper, listener))
}
