package online.lanvavex.app.widgets.map.googleMapbox

import android.content.Context
import android.view.ViewGroup
import com.google.maps.android.ui.SquareTextView

object ClusterUtils {
    /**
     * The cluster icon's text view. IconGenerator writes the cluster text into the view with id
     * amu_text.
     */
    fun makeSquareTextView(context: Context): SquareTextView {
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        return SquareTextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            id = com.google.maps.android.R.id.amu_text
            setPadding(padding, padding, padding, padding)
        }
    }
}
