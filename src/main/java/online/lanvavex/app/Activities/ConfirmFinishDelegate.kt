/*
 * Forwards a dialog's answer to ConfirmFinishProceed: confirming runs it with allowed set to true,
 * and cancelling does nothing.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.widgets.DialogAndroidAlert

internal class ConfirmFinishDelegate(
    private val proceed: ConfirmFinishProceed) : DialogAndroidAlert.DelegateDialogAndroid {
    override fun onSuccess() {
        this.proceed.invoke(true)
    }

    override fun onCancel() {}
}
