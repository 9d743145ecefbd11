/*
 * On click, opens the stored URL as a view intent and catches any exception, so a missing handler
 * app only produces a log line.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

internal class TelegrumChatClickListener(
    private val mapActivity: MapActivity, private val telegrumUrl: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            val telegramIntent: Intent? = Intent(Intent.ACTION_VIEW)
            telegramIntent!!.data = Uri.parse(this.telegrumUrl)
            this.mapActivity.startActivity(telegramIntent)
        } catch (e: Exception) {
            // Only the exception's text is logged, under the lanvavex tag; the user sees nothing.
            Log.e("lanvavex", e.toString())
        }
    }
}
