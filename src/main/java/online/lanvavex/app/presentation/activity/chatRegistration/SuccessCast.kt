/*
 * Casts an already filtered item to Result.Success of ChatRegistrationResponse.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result

object SuccessCast :
    Function<Any, Result.Success<ChatRegistrationResponse>> {
    /**
     * Only the Success class is checked at runtime; run SuccessPredicate first so other items
     * never reach here.
     */
    @Suppress("UNCHECKED_CAST") override fun apply(t: Any) =
        t as Result.Success<ChatRegistrationResponse>
}
