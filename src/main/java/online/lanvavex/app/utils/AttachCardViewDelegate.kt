package online.lanvavex.app.utils

import android.app.Activity
import android.content.Intent
import online.lanvavex.app.AttachBankCardActivity
import online.lanvavex.app.Constants
import online.lanvavex.app.presentation.activity.AttachBankCardWebViewActivity

/**
 * Opens the card form for a payment page: the native CloudPayments form when it applies,
 * otherwise the page itself in AttachBankCardWebViewActivity. Both answer request code 888.
 */
object AttachCardViewDelegate {
    @JvmStatic
    fun showAttachCardScreen(activity: Activity, url: String) {
        if (!AttachBankCardActivity.nativeLaunched(activity, url)) {
            activity.startActivityForResult(
                Intent(activity, AttachBankCardWebViewActivity::class.java)
                    .putExtra(AttachBankCardWebViewActivity.EXTRA_PAYMENT_URI, url),
                Constants.REQUEST_ATTACH_BANK_CARD_CODE
            )
        }
    }
}
