/*
 * Turns the server's registration steps into chat items for the adapter and wires up each answer
 * control. Every accept clears the earlier subscriptions and then rebuilds the whole list. Each
 * step adds one item per request, then answer items chosen by answer type and by whether it was
 * already answered. Unanswered Button and Input answers hand streams of answer bodies to submit.
 * Photo answers go through the camera permission, RegistrationCameraActivity and sendAnswer, and
 * the results are pushed into answerResults. A Button step answered with a first item whose Opt is
 * "start" ends the chat flow.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.jakewharton.rxbinding2.widget.editorActions
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.addTo
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.R
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity.ChatItem
import rx_activity_result2.RxActivityResult

internal class StepsConsumer(
    private val activity: ChatRegistrationActivity,
    private val compositeDisposable: CompositeDisposable,
    private val adapter: ChatItemAdapter,
    private val submit: AnswerSubscriber,
    private val sendAnswer: AnswerSender,
    private val answerResults: PublishRelay<Result<AnswerResponse>>
) : Consumer<List<ChatRegistrationResponse.Step>> {

    /**
     * The photo path adds its subscription to this same compositeDisposable while the items are
     * built, so clearing first leaves only the subscriptions for the current steps.
     */
    override fun accept(steps: List<ChatRegistrationResponse.Step>) {
        // Unsubscribe and clear earlier subscriptions.
        compositeDisposable.clear()
        // Items keep step order, each step giving its requests and then its answer. For example,
        // two Text requests plus an unanswered three-item Button answer give two BubbleLeft items
        // followed by one Buttons item holding three triples.
        adapter.items = steps.flatMap { step ->
            // The question.
            step.Requests.flatMap<ChatRegistrationResponse.Request, ChatItem> {
                listOf(
                    when (it.Type) {
                        ChatRegistrationResponse.RequestType.Text -> {
                            ChatItem.BubbleLeft(it.Text)
                        }
                        ChatRegistrationResponse.RequestType.Link -> {
                            // Link and Image requests need non-null Data; the !! throws otherwise
                            // and the whole accept fails.
                            ChatItem.Link(it.Text, it.Data!!)
                        }
                        ChatRegistrationResponse.RequestType.Image -> {
                            ChatItem.PhotoLeft(it.Data!!)
                        }
                    }
                )
            } + (step.Answer?.let { answer ->
                when (answer.Type) {
                    // A Pause answer adds no item.
                    ChatRegistrationResponse.AnswerType.Pause -> listOf<ChatItem>()
                    ChatRegistrationResponse.AnswerType.Button -> {
                        // If Items is empty, the call to first() below throws.
                        answer.Answered?.let {
                            // Already answered before.
                            answer.Items.getOrNull(0)?.takeIf { it.Opt == "start" }?.let {
                                activity.userSettingsRepository.setIsSignupChatInProgress(false)
                                activity.startActivity(Intent(activity, MapActivity::class.java))
                                activity.finish()
                            }
                            listOf(ChatItem.BubbleRight(answer.Items.first().Text))
                        } ?: listOf(
                            ChatItem.Buttons(
                                answer.Items.map { item ->
                                    Triple(
                                        item.Text,
                                        item.Opt == "negative",
                                        PublishRelay.create<Unit>().apply {
                                            // Each button gets its own relay, which maps a click
                                            // to an answer body with the step Id and that item's
                                            // Data. The triple holds the text, a flag that is true
                                            // when Opt is "negative", and the relay.
                                            submit(
                                                map { activity.newAnswerBody(step.Id, item.Data) }
                                            )
                                        }
                                    )
                                }
                            )
                        )
                    }
                    ChatRegistrationResponse.AnswerType.Input -> {
                        // An answered Input shows the first item's Data, unlike Button, which
                        // shows Text.
                        answer.Answered?.let {
                            // Already answered before.
                            listOf(ChatItem.BubbleRight(answer.Items.first().Data))
                        } ?: run {
                            // The answer field is the activity's single EditText, not a chat item,
                            // so this branch adds no item. Every unanswered Input step
                            // reconfigures the same field, and the last one wins.
                            val inputLayout = activity.findViewById<EditText>(R.id.registrationEditText)
                                .apply {
                                    visibility = View.VISIBLE
                                    requestFocus()
                                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                        .showSoftInput(this, InputMethodManager.SHOW_FORCED)
                                }
                            val item = answer.Items.first()

                            submit(
                                inputLayout
                                    .run {
                                        setText(null)
                                        // A null or unrecognised Opt falls back to plain text.
                                        inputType = when (item.Opt) {
                                            "Date" -> InputType.TYPE_CLASS_DATETIME
                                            "Email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                                            "Secure" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                            "Phone" -> InputType.TYPE_CLASS_PHONE
                                            else -> InputType.TYPE_CLASS_TEXT
                                        }
                                        // Only the send action passes. EditTextHider runs before
                                        // the field's text is read into the answer body.
                                        editorActions(Predicate { action -> action == EditorInfo.IME_ACTION_SEND })
                                    }
                                    .doOnNext(EditTextHider(inputLayout, answer, step, activity))
                                    .map { activity.newAnswerBody(step.Id, inputLayout.text.toString()) }
                            )
                            listOf<ChatItem>()
                        }
                    }
                    ChatRegistrationResponse.AnswerType.Photo -> {
                        // A local function, so the button and its subscription are created only
                        // while the step is unanswered. PhotoButton is used without construction,
                        // so every photo step shares one instance and its clicks.
                        fun showPhotoButton() = listOf(ChatItem.PhotoButton).also { photoButtonClick ->
                            photoButtonClick.forEach { photoButton ->
                                photoButton.clicks.toFlowable(BackpressureStrategy.DROP).flatMap({
                                    // A denied permission is filtered out, so that click has no
                                    // further effect.
                                    activity.rxPermissions.request(Manifest.permission.CAMERA)
                                        .filter { it }
                                        .switchMap {
                                            RxActivityResult.on(activity).startIntent(
                                                RegistrationCameraActivity.newIntent(
                                                    answer.Items.map {
                                                        // The camera screen gets one Photo parameter per
                                                        // answer item.
                                                        RegistrationCameraActivity.Parameters.Registration.Photo(it.Text, it.Data, it.Opt)
                                                    }
                                                )
                                            )
                                        }
                                        .filter { it.resultCode() == Activity.RESULT_OK }
                                        .map {
                                            // The text is empty and the images come from the
                                            // result. Both !! require the returned intent to carry
                                            // a RegistrationResult under KEY_RESULT.
                                            activity.newAnswerBody(
                                                step.Id,
                                                "",
                                                it
                                                    .data()!!
                                                    .getParcelableExtra<RegistrationCameraActivity.RegistrationResult>(
                                                        RegistrationCameraActivity.KEY_RESULT
                                                    )!!
                                                    .imageDatas
                                            )
                                        }
                                        .let {
                                            // Send results flow into answerResults, and the
                                            // subscription ends on the next accept.
                                            sendAnswer(it).toFlowable(BackpressureStrategy.DROP)
                                        }
                                }, false, 1).subscribe(answerResults).addTo(compositeDisposable)
                            }
                        }
                        answer.Answered?.let {
                            // Already answered before.
                            (answer.Items).map {
                                // For example, Data "abc" gives baseUrl followed by
                                // "/api/signup/image/abc".
                                ChatItem.PhotoRight(activity.configRepository.baseUrl + "/api/signup/image/" + it.Data)
                            }
                        } ?: showPhotoButton()
                    }
                }
            } ?: listOf<ChatItem>())
        }
    }
}
