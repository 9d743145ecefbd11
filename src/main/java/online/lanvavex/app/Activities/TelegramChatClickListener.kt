/*
 * On click, opens the chat URL given at construction with whatever app handles it, and logs any
 * failure instead of crashing.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

internal class TelegramChatClickListener(
    private val mapActivity: MapActivity, telegramChatUrl: String
) : View.OnClickListener {
    /**
     * Assigned from the constructor argument in the init block below.
     */
    private val telegramChatUrl: String
    override fun onClick(view: View?) {
        try {
            val telegramChat = Intent(Intent.ACTION_VIEW)
            telegramChat.data = Uri.parse(this.telegramChatUrl)
            this.mapActivity.startActivity(telegramChat)
        } catch (e: Exception) {
            // If no app can handle the URL, startActivity throws; the exception is logged here, so
            // the click has no visible effect.
            Log.e("lanvavex", e.toString())
        }
    }

    init {
        this.telegramChatUrl = telegramChatUrl
    }
}
