/*
 * Opens the dialer with the support number filled in. The number comes from branding info when it
 * is present, and otherwise from a string resource.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.view.View
import online.lanvavex.app.R

internal class SupportPhoneClickListener(
    private val mapActivity: MapActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        var phoneNumber: String = this.mapActivity.getString(R.string.supportPhoneNumber)
        // Branding info takes precedence over the resource; when it is set, its company must be
        // non-null or the !! throws.
        if (this.mapActivity.mBrandingInfo != null) {
            phoneNumber = this.mapActivity.mBrandingInfo!!.company!!.phoneNumber
        }
        // ACTION_DIAL only fills in the dialer, and the user still places the call.
        val phoneIntent = Intent(Intent.ACTION_DIAL)
        phoneIntent.data = Uri.parse("tel:$phoneNumber")
        this.mapActivity.startActivity(phoneIntent)
    }

}
