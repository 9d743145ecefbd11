/*
 * Turns a stream of answer bodies with their images into backend signup posts, one request per
 * emitted pair.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import io.reactivex.Observable

import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.data.net.BackendServiceKt.ImageData

class AnswerSender(private val activity: ChatRegistrationActivity) {
    operator fun invoke(answers: Observable<Pair<AnswerBody, List<ImageData>>>) =
        answers.switchMapSingle {
            // switchMapSingle drops a pending request when a newer pair arrives. A "submit" opt
            // logs one analytics event and is cleared, so later sends skip it.
            if (activity.opt == "submit") {
                Analytics.event(Analytics.AnalyticsEvent.signup_submit_sent, "", 0); activity.opt = ""
            }
            activity.backendService.postSignupAnswer(it.first, it.second)
        }
}
