/*
 * Shares a URL as plain text, sending it straight to the Facebook app when one is installed and
 * otherwise opening the web sharer.
 */
package online.lanvavex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

object FacebookSharingService {


    fun share(context: Context, urlToShare: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/plain")
        intent.putExtra(Intent.EXTRA_TEXT, urlToShare)

        // Lists every activity able to handle the SEND intent, so the Facebook app's package can
        // be looked up by name.
        val infos = context.packageManager.queryIntentActivities(intent, 0)
        val list = infos.mapTo(ArrayList<String>()) { info -> info.activityInfo.packageName }

        // Matches package names by a case-insensitive prefix, and the first match wins.
        val str = list.find { it.lowercase(Locale.getDefault()).startsWith("com.facebook.katana") }
        if (str != null) {
            intent.setPackage(str)
            context.startActivity(intent)
        } else {
            // Uri.encode keeps the shared URL's own "?" and "&" inside the u parameter.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(urlToShare))))
        }
    }
}
