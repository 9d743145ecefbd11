package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result

object AnswerErrorCast :
    Function<Any, Result.Error<AnswerResponse>> {
    /**
     * The payload type is erased, so only the Error class is checked; filter with AnswerErrorPredicate
     * first.
     */
    @Suppress("UNCHECKED_CAST") override fun apply(t: Any) =
        t as Result.Error<AnswerResponse>
}
