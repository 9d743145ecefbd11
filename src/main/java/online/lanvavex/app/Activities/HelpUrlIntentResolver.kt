/*
 * Builds a view intent for a URL and returns it only when some installed activity can handle it;
 * otherwise it returns null.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri

internal class HelpUrlIntentResolver(
    private val mapActivity: MapActivity
) : (String) -> Intent? {
    override fun invoke(url: String): Intent? {
        var ret: Intent? = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Checking here lets callers skip startActivity when nothing resolves the URL, instead of
        // having it fail.
        if (ret!!.resolveActivity(this.mapActivity.packageManager) == null) {
            ret = null
        }
        return ret
    }
}
