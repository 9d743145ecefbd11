/*
 * On click, starts an intent that the caller has already built, and logs any failure.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.util.Log
import android.view.View

internal class ViberIntentClickListener(
    private val mapActivity: MapActivity,
    private val viberIntent: Intent ) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            // The intent is used as given, so the caller decides its action, data and flags.
            this.mapActivity.startActivity(this.viberIntent)
        } catch (e: Exception) {
            Log.e("lanvavex", e.toString())
        }
    }
}
