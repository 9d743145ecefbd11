/*
 * Opens an email chooser addressed to the branding company's support email. The subject holds the
 * user's name and, when the current order has a car, its registration number. A SecurityException
 * raised while building or starting the intent is logged and reported to analytics; other
 * exceptions are not caught here.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.R
import online.lanvavex.app.presentation.di.ApplicationComponent
import online.lanvavex.app.presentation.di.Injector

internal class SupportEmailClickListener(
    private val mapActivity: MapActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            // Without branding info there is no address to use, so the click is ignored.
            if (this.mapActivity.mBrandingInfo == null) return
            val uri: Uri = Uri.parse(
                "mailto:"
                        + this.mapActivity.mBrandingInfo!!.company!!.email
            )
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            val userData: UserData? = this.mapActivity.sessionRepository!!.userData
            // Example: name N with car AB123 gives "N, AB123"; with no order or no car it gives
            // just "N"; with no user data the subject is empty.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                if (userData != null
                ) userData.name +
                        (userData.order?.car?.let { ", " + it.regNumber } ?: "")
                else ""
            )
            intent.putExtra(Intent.EXTRA_TEXT, "")
            // The chooser lets the user pick a mail app, and its title comes from string
            // resources.
            this.mapActivity.startActivity(
                Intent.createChooser(
                    intent,
                    this.mapActivity
                        .getString(R.string.send_email_title)
                )
            )
        } catch (e: SecurityException) {
            Log.e(
                "lanvavex",
                e.message!!
            )
            // Analytics is reached through the global Injector, which must already be initialised
            // when this handler runs.
            val appComponent: ApplicationComponent =
                Injector.getInstance()!!.provideApplicationComponent()
            val analyticAgregator =
                appComponent.analyticAggregator
            analyticAgregator.logException(
                e, "Error when sending email to support"
            )
        }
    }
}
