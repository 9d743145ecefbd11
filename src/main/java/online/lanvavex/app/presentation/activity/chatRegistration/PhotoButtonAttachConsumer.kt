/*
 * Forwards each Unit it receives to the class-level PhotoButton.clicks stream.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.functions.Consumer

object PhotoButtonAttachConsumer :Consumer<Unit>{override fun accept(t: Unit) =
    ChatRegistrationActivity.ChatItem.PhotoButton.clicks.accept(Unit)
}
