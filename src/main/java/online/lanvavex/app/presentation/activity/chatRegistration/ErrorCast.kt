/*
 * Casts an already filtered item to Result.Error of ChatRegistrationResponse.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result

object ErrorCast :
    Function<Any, Result.Error<ChatRegistrationResponse>> {
    /**
     * Only the Error class is checked at runtime, so filter with ErrorPredicate first.
     */
    @Suppress("UNCHECKED_CAST") override fun apply(t: Any) =
        t as Result.Error<ChatRegistrationResponse>
}
