/*
 * Callback through which SnapOnScrollListener passes the layout position of the newly snapped
 * item.
 */
package online.lanvavex.app.widgets.CarCard

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
