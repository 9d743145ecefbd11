/*
 * Converts a backend Result holding an AnswerResponse into the activity's AnswerResult so the
 * screen handles only these two outcomes.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result

object AnswerResultMapper : Function<Result<AnswerResponse>, ChatRegistrationActivity.AnswerResult> {
    /**
     * Only Success keeps its response; every Error maps to the same AnswerResult.Error, so its
     * details stop here.
     */
    override fun apply(it: Result<AnswerResponse>) = when (it) {
        is Result.Success -> ChatRegistrationActivity.AnswerResult.Success(it.response)
        is Result.Error -> ChatRegistrationActivity.AnswerResult.Error
    }
}
