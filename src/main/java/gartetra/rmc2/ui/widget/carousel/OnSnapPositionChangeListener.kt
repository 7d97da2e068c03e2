/*
 * Callback for a new snap position, with the Behavior that produced the report.
 */
package gartetra.rmc2.ui.widget.carousel

fun interface OnSnapPositionChangeListener {
  fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior)
}
