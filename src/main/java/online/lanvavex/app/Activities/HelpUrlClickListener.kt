/*
 * Opens the branding help link through ShowUrlService when the view is clicked.
 */
package online.lanvavex.app.Activities

import android.view.View
import online.lanvavex.app.ShowUrlService

internal class HelpUrlClickListener(
    private val mapActivity: MapActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If branding info or its links are missing, this is null and is passed on unchanged for
        // ShowUrlService to handle.
        val url: String? = this.mapActivity.mBrandingInfo?.links?.helpUrl
        ShowUrlService.showUrl(
            this.mapActivity,
            url
        )
    }
}
