/*
 * Builds the answer body and image list for one chosen answer item whenever a Unit trigger
 * arrives.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Answer
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse.Step
import online.lanvavex.app.data.net.BackendServiceKt.ImageData

class ItemAnswerBodyMapper(
    private val item: Answer.Item,
    private val step: Step,
    private val activity: ChatRegistrationActivity
) : Function<Unit, Pair<AnswerBody, List<ImageData>>> {
    /**
     * Passes the step's Id and the item's stored Data to the activity's newAnswerBody, so every
     * trigger answers with this item.
     */
    override fun apply(t: Unit) = activity.newAnswerBody(step.Id, item.Data)
}
