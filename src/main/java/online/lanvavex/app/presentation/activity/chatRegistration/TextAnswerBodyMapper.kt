/*
 * Builds an answer body from the text in an EditText each time an Int event arrives.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.widget.EditText

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Answer
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Step
import online.lanvavex.app.data.net.BackendServiceKt.ImageData

class TextAnswerBodyMapper(
    private val editText: EditText,
    private val answer: Answer,
    private val step: Step,
    private val activity: ChatRegistrationActivity
) : Function<Int, Pair<AnswerBody, List<ImageData>>> {
    /**
     * The Int is ignored; the text is read when apply runs, so it holds what was typed by then,
     * paired with the step's Id.
     */
    override fun apply(t: Int) = activity.newAnswerBody(step.Id, editText.text.toString())
}
