/*
 * On click, opens the chat popup through the map presenter, which must be set by then or the !!
 * throws.
 */
package online.lanvavex.app.Activities

import android.view.View

internal class ShowAimeeChatClickListener(
    private val mapActivity: MapActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        this.mapActivity.mapPresenter!!.showAimeeChatPopup(this.mapActivity)
    }
}
