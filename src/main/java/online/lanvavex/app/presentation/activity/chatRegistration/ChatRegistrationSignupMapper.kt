/*
 * Unwraps a successful backend Result into the ChatRegistrationResponse it carries, as an RxJava
 * Function that can be passed to map.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Function
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result

object ChatRegistrationSignupMapper : Function<Result.Success<ChatRegistrationResponse>, ChatRegistrationResponse> {
    override fun apply(success: Result.Success<ChatRegistrationResponse>) = success.response
}
