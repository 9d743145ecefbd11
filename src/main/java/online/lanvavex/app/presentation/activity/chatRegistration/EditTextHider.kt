/*
 * Consumer that, for any Int it receives, hides the given EditText and closes the activity's
 * keyboard.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.view.View
import android.widget.EditText

import io.reactivex.functions.Consumer

import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Answer
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Step
import online.lanvavex.app.utils.closeKeyboard

class EditTextHider(
    private val editText: EditText,
    private val answer: Answer,
    private val step: Step,
    private val activity: ChatRegistrationActivity
) : Consumer<Int> {
    override fun accept(t: Int?) {
        // GONE also removes the field from layout, so no blank space is left where it stood.
        editText.visibility = View.GONE; activity.closeKeyboard()
    }
}
