/*
 * Pairs the step just finished with the next step, null when none follows.
 */
package online.lanvavex.app.DataModels.chat

data class AnswerResponse(
    val Finished: ChatRegistrationResponse.Step = ChatRegistrationResponse.Step(),
    val Next: ChatRegistrationResponse.Step? = null
)
