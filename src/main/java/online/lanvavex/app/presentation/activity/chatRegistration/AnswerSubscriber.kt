/*
 * Connects a submit stream to the backend through AnswerSender and pushes every returned Result
 * into the shared answerResults relay, where other code can observe it. The subscription is added
 * to compositeDisposable, so clearing that container stops the sending.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.data.net.BackendServiceKt.ImageData
import online.lanvavex.app.data.net.BackendServiceKt.Result

class AnswerSubscriber(
    private val sendAnswer: AnswerSender,
    private val answerResults: PublishRelay<Result<AnswerResponse>>,
    private val compositeDisposable: CompositeDisposable
) {
    /**
     * Each call makes a separate subscription, all feeding the same relay.
     */
    operator fun invoke(submit: Observable<Pair<AnswerBody, List<ImageData>>>) =
        sendAnswer(submit).subscribe(answerResults).addTo(compositeDisposable)
}
