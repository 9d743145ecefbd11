/*
 * Opens pages of the configured web app inside NextAppActivity. showUrl takes a base URL from the
 * config repository obtained through Injector. It keeps absolute http/https links as they are,
 * prefixes any other path with the base, and starts the activity with the result under the "url"
 * extra. The two helpers only pass fixed relative paths to it.
 */
package online.lanvavex.app

import android.content.Context
import android.content.Intent
import android.util.Log

import online.lanvavex.app.presentation.di.Injector

object NextApp {

    @JvmStatic
    fun showUrl(context: Context, subUrl: String?) {
        try {
            val pathApp = Injector.getInstance().provideConfigComponent()
                .getConfigRepository().nextAppUrl
            if (pathApp == null || "" == pathApp) {
                return
            }
            if (subUrl == null || "" == subUrl) {
                return
            }
            val intent = Intent(context, NextAppActivity::class.java)
            var resultSubUrl = subUrl
            if (subUrl.toLowerCase().startsWith("http://")) resultSubUrl = subUrl
            else if (subUrl.toLowerCase().startsWith("https://")) resultSubUrl = subUrl
            else resultSubUrl = pathApp + resultSubUrl
            intent.putExtra("url", resultSubUrl)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString());
        }
    }

    @JvmStatic
    fun goToPurchaseBonuses(context: Context) {
        showUrl(context, "purchase-bonuses")
    }

    @JvmStatic
    fun goToTechnicianViewOrganizations(context: Context, carId: String) {
        showUrl(context, "technician-car-organizations?carId=$carId")
    }

}
