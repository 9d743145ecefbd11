/*
 * When scrolling stops, asks the snap helper which view it settled on and forwards that view's
 * position if it differs from the last one reported.
 */
package online.lanvavex.app.widgets.CarCard

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Reports the item the snap helper settles on whenever it changes.
 */
class SnapOnScrollListener(private val snapHelper: SnapHelper) : RecyclerView.OnScrollListener() {
    private var listener: OnSnapPositionChangeListener? = null
    /**
     * Starts at NO_POSITION, so the first settled item gets reported.
     */
    private var snapPosition = RecyclerView.NO_POSITION

    fun setOnSnapPositionChangeListener(listener: OnSnapPositionChangeListener) {
        this.listener = listener
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only the idle state counts, so drags and flings in progress report nothing.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val layoutManager = recyclerView.layoutManager ?: return
        // A missing layout manager or snap view ends the check without a report.
        val snapView = snapHelper.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(snapView)
        if (position != snapPosition) {
            snapPosition = position
            listener?.onSnapPositionChange(position)
        }
    }
}
