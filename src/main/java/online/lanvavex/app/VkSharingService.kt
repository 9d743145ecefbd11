package online.lanvavex.app

import android.app.Activity
import com.vk.sdk.dialogs.VKShareDialogBuilder

/**
 * Shares a link with a text to VK through the VK SDK's share dialog; the user must be logged in to VK.
 */
class VkSharingService(private val activity: Activity) {

    @Suppress("DEPRECATION")
    fun shareWithDialog(url: String, text: String?) {
        VKShareDialogBuilder()
                .setText(text ?: "")
                .setAttachmentLink(text ?: url, url)
                .show(activity.fragmentManager, "VK_SHARE_DIALOG")
    }
}
