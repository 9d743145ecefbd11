/*
 * Models a chat registration script as a list of steps, each holding requests shown to the user
 * and an optional answer whose type selects buttons, text input, a photo or a pause, with Items
 * listing its choices.
 */
package online.lanvavex.app.DataModels.chat

import org.joda.time.LocalDateTime

class ChatRegistrationResponse(
    val Steps: List<Step> = emptyList()
) {
    class Step(
        val Id: String = "",
        val Requests: List<Request> = emptyList(),
        val Answer: Answer? = null
    )
    class Request(
        val Type: RequestType = RequestType.Text,
        val Text: String = "",
        val Data: String? = null,
        val Requested: LocalDateTime = LocalDateTime.now(),
        val Opt: String? = null,
    )
    enum class RequestType {
        Text, Image, Link
    }
    class Answer(
        val Type: AnswerType = AnswerType.Button,
        val Answered: String? = null,
        val Requested: String? = null,
        val Items: List<Item> = emptyList()
    ) {
        class Item(
            val Text: String = "",
            val Opt: String? = null,
            val Data: String = ""
        )
    }
    enum class AnswerType {
        Button, Input, Photo, Pause
    }
}
