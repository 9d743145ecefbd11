/*
 * On click, opens the chat URL given at construction as a view intent, and logs any exception
 * instead of letting it crash the screen.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

internal class ViberChatClickListener(
    private val mapActivity: MapActivity, private val viberChatUrl: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            val viberChat = Intent(Intent.ACTION_VIEW)
            viberChat.data = Uri.parse(this.viberChatUrl)
            this.mapActivity.startActivity(viberChat)
        } catch (e: Exception) {
            // Reached when no installed app can open the URL, among other failures.
            Log.e("lanvavex", e.toString())
        }
    }
}
