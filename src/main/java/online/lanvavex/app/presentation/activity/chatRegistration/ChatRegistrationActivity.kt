/*
 * Runs the sign-up conversation as a chat list in a RecyclerView. The signup conversation is
 * fetched once and split into a success stream and an error stream. Each answer result arrives on
 * a relay that AnswerSubscriber feeds. combineLatest joins it with the fetched steps, and scan
 * folds both into the current list of steps, which StepsConsumer receives. Errors from the first
 * load and from any answer are merged into one Toast subscriber. ChatItem subclasses bind to
 * Holder subclasses, and ItemType pairs each kind with its layout and holder constructor.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxrelay2.PublishRelay
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge

import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.AdvertisingIdStorage
import online.lanvavex.app.Analytics
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.DataModels.chat.AnswerBody
import online.lanvavex.app.DataModels.chat.AnswerResponse
import online.lanvavex.app.DataModels.chat.ChatRegistrationResponse
import online.lanvavex.app.R
import online.lanvavex.app.data.net.BackendServiceKt.ImageData
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.loggedClicks

class ChatRegistrationActivity : BaseLanvavexActivity() {
    companion object {
        /**
         * Compared with the Opt of the first item in both the user's and the bot's answer in the
         * scan below.
         */
        private const val SUBMIT = "submit"

        fun newIntent(): Intent = Intent(LanvaVexApplication.instance, ChatRegistrationActivity::class.java)
    }

    /**
     * Lazy, so the RxPermissions instance is only built on first use, after the activity exists.
     */
    internal val rxPermissions by lazy { RxPermissions(this) }
    /**
     * The `!!` throws NullPointerException while the activity is being constructed if the config
     * component has no backendService.
     */
    internal val backendService = Injector.getInstance().provideConfigComponent().backendService!!
    internal val configRepository = Injector.getInstance().provideConfigComponent().configRepository
    internal val userSettingsRepository =
        Injector.getInstance().provideApplicationComponent().userSettingsRepository
    /**
     * Set to "submit" when a bot answer's first item carries that Opt; the scan below never writes
     * any other value.
     */
    internal var opt: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Within this class, the flag is only cleared when a user answer's first item has Opt
        // "start", just before MapActivity opens.
        userSettingsRepository.setIsSignupChatInProgress(true)

        setContentView(R.layout.activity_chat_registration)
        setSupportActionBar(findViewById<Toolbar>(R.id.registrationToolbar))

        // Clears photos left in the camera directory by an earlier run; the Boolean result of
        // deleteRecursively is ignored.
        RegistrationCameraActivity.getPhotoDir(this).deleteRecursively()

        val clickHandler = RegistrationScroller(this)
        val adapter = ChatItemAdapter(this, clickHandler)

        findViewById<RecyclerView>(R.id.registrationRecycler).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }

        // Both signupSuccess and signupError subscribe to this source, so without cache each of
        // them would start its own request.
        val signupConversation = backendService
            .getSignupConversation()
            .cache() // Do not repeat the network request

        // The unchecked cast is only reached after the type filter, so this stream emits at most
        // the one successful response.
        val signupSuccess = signupConversation
            .filter { it is Result.Success<*> }
            .map { it as Result.Success<ChatRegistrationResponse> }
            .map { it.response }
            .toObservable()

        val signupError = signupConversation
            .filter { it is Result.Error<*> }
            .map { it as Result.Error<ChatRegistrationResponse> }
            .toObservable()

        // Has no initial value, so the answer side of combineLatest below needs startWith to emit
        // before any answer exists.
        val answerResult = PublishRelay.create<Result<AnswerResponse>>()
        val answerError = answerResult
            .filter { it is Result.Error<*> }
            .map { it as Result.Error<AnswerResponse> }

        // Sending the answer
        val disposable = CompositeDisposable()
        val answerSender = AnswerSender(this)
        val answerSubmitter = AnswerSubscriber(answerSender, answerResult, disposable)

        // Shows the message of any error from the first load or from any later answer; successes
        // pass through other streams only.
        val throwErrors = listOf(signupError, answerError)
            .merge()
            .subscribe {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }
        // Tied to createDisposable, the same container as the rendering subscription below.
        throwErrors.addTo(createDisposable)

        // Emits nothing until the signup response arrives. Initial is emitted first, so the steps
        // render right after loading, and each later answer result re-emits with the same signup
        // response.
        val rendered = Observables.combineLatest(
            signupSuccess,
            answerResult
                .map<AnswerResult> {
                    if (it is Result.Success) AnswerResult.Success(it.response) else AnswerResult.Error
                }
                .startWith(AnswerResult.Initial)
        )
            .scan(emptyList<ChatRegistrationResponse.Step>()) { currentSteps, event ->
                val (signupResponse, result) = event
                // Initial restores the fetched steps, and Error keeps the list unchanged, so a
                // failed answer leaves the chat as it was.
                when (result) {
                    is AnswerResult.Initial -> signupResponse.Steps
                    is AnswerResult.Error -> currentSteps
                    is AnswerResult.Success -> {
                        val (userAnswer, botAnswer) = result.answerResponse
                        // Only the first item's Opt is checked; a missing answer, an empty item
                        // list or a null bot answer all give null.
                        val opt = botAnswer?.Answer?.Items?.getOrNull(0)?.Opt
                        if (opt == SUBMIT) {
                            this@ChatRegistrationActivity.opt = opt
                        }
                        val opt1 = userAnswer.Answer?.Items?.getOrNull(0)?.Opt
                        // Logs the submit analytics event whenever the user's own answer carries
                        // the submit Opt, whatever the bot replies.
                        if (opt1 == SUBMIT) {
                            Analytics.event(Analytics.AnalyticsEvent.signup_submit_ok, "", 0)
                        }
                        val opt2 = userAnswer.Answer?.Items?.getOrNull(0)?.Opt
                        // A "start" answer clears the in-progress flag, opens MapActivity and
                        // finishes this activity, yet the scan still returns a list for this
                        // event.
                        if (opt2 == "start") {
                            userSettingsRepository.setIsSignupChatInProgress(false)

                            startActivity(Intent(this, MapActivity::class.java))
                            finish()
                        }
                        // With no bot reply the user's answer is not added either, and the list
                        // stays as it was.
                        if (botAnswer != null) {
                            currentSteps.dropLast(1) + listOf(
                                userAnswer,
                                botAnswer,
                            )
                        } else currentSteps
                    }
                }
            }
            .skip(1) // Skip empty list
            .subscribe(StepsConsumer(this, disposable, adapter, answerSubmitter, answerSender, answerResult))

        rendered.addTo(createDisposable)
    }

    /**
     * Pairs the answer with the advertising ID, this app's package name and the AppsFlyer UID; the
     * images are passed through unchanged and default to none.
     */
    internal fun newAnswerBody(answer: String, text: String, images: List<ImageData> = emptyList()): Pair<AnswerBody, List<ImageData>> {
        val advertisingId = AdvertisingIdStorage.getAdvertisingId()
        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        val answerBody = AnswerBody(answer, text, advertisingId, packageName, appsFlyerId)

        return Pair(answerBody, images)
    }

    /**
     * Initial marks the moment before any answer, Error a failed answer and Success a reply, which
     * carries the user's and bot's steps.
     */
    sealed class AnswerResult {
        object Initial : AnswerResult()
        object Error : AnswerResult()

        class Success(val answerResponse: AnswerResponse) : AnswerResult()
    }

    /**
     * Each item reports its ItemType; bind fills the views, and onViewAttachedToWindow sets up
     * click subscriptions. Both do nothing by default.
     */
    internal sealed class ChatItem {
        abstract val type: ItemType
        open fun onViewAttachedToWindow(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {}
        open fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {}

        data class BubbleLeft(private val text: String) : ChatItem() {
            override val type = ItemType.BubbleLeft
            /**
             * The cast only holds if the holder came from the ItemType this item reports; any
             * other holder throws ClassCastException.
             */
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                (holder as Holder.BubbleLeft)
                    .registrationChatItemTextLeftText.text = text
            }
        }

        data class BubbleRight(private val text: String) : ChatItem() {
            override val type = ItemType.BubbleRight
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                (holder as Holder.BubbleRight)
                    .registrationChatItemTextRightText.text = text
            }
        }

        data class PhotoLeft(private val url: String) : ChatItem() {
            override val type = ItemType.PhotoLeft
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                val imageView = (holder as Holder.PhotoLeft)
                    .registrationChatItemPhotoImageLeft
                // Inner radius equals button_corners minus registration_photo_padding, so 16px
                // corners with 4px padding give 12, truncated to Int for RoundedCorners.
                val photoItemRadius = chatRegistrationActivity.resources.getDimension(R.dimen.button_corners) -
                    chatRegistrationActivity.resources.getDimension(R.dimen.registration_photo_padding)

                // An IllegalArgumentException from Glide is swallowed, and the image view is left
                // as it was.
                try {
                    Glide
                        .with(imageView)
                        .load(url)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(photoItemRadius.toInt())
                        )
                        .into(imageView)
                } catch (e: IllegalArgumentException) {}
            }
        }

        data class PhotoRight(private val url: String) : ChatItem() {
            override val type = ItemType.PhotoRight
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                val imageView = (holder as Holder.PhotoRight)
                    .registrationChatItemPhotoImageRight
                val photoItemRadius = chatRegistrationActivity.resources.getDimension(R.dimen.button_corners) -
                    chatRegistrationActivity.resources.getDimension(R.dimen.registration_photo_padding)

                // Unlike PhotoLeft, this load sends the stored session ID as a sessid cookie with
                // the image request.
                val headers = LazyHeaders.Builder()
                    .addHeader("Cookie", "sessid=${chatRegistrationActivity.userSettingsRepository.getSessionId()}")
                    .build()
                val glideUrl = GlideUrl(url, headers)
                try {
                    Glide
                        .with(imageView)
                        .load(glideUrl)
                        .transform(
                            CenterCrop(),
                            RoundedCorners(photoItemRadius.toInt())
                        )
                        .into(imageView)
                } catch (e: IllegalArgumentException) {}
            }
        }

        /**
         * A single object, so every photo button shares one clicks relay, and a click on any
         * attached button reaches the same subscribers.
         */
        object PhotoButton : ChatItem() {
            override val type = ItemType.PhotoButton

            val clicks = PublishRelay.create<Unit>()

            override fun onViewAttachedToWindow(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                val view = (holder as Holder.PhotoButton)
                    .registrationChatItemPhotoButton

                // A new subscription is made on each attach and added to the holder's
                // compositeDisposable, which holds it until that container is cleared.
                view.loggedClicks()
                    .subscribe { clicks.accept(Unit) }
                    .addTo(holder.compositeDisposable)
            }
        }

        /**
         * Each Triple holds the button text, a disagree flag that changes the tint, and the
         * consumer that receives the click.
         */
        data class Buttons(private val texts: List<Triple<String, Boolean, Consumer<Unit>>>) : ChatItem() {
            override val type = ItemType.Buttons
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                (holder as Holder.Buttons).addButtons(texts)
            }
        }

        data class Link(private val text: String, private val link: String) : ChatItem() {
            override val type = ItemType.Link
            override fun bind(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                (holder as Holder.Link)
                    .registrationChatItemLink.text = text
            }

            /**
             * Each attach subscribes again, and each click opens the link with ACTION_VIEW in
             * whatever app handles it.
             */
            override fun onViewAttachedToWindow(holder: Holder, chatRegistrationActivity: ChatRegistrationActivity) {
                holder.itemView.loggedClicks().subscribe {
                    chatRegistrationActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }.addTo(holder.compositeDisposable)
            }
        }
    }

    /**
     * Every kind names its layout and holder constructor, so a view type always yields the Holder
     * subclass that the matching ChatItem.bind casts to.
     */
    internal enum class ItemType {
        BubbleLeft {
            override val layout = R.layout.registration_chat_item_bubble_left
            override fun newHolder(itemView: View) = Holder.BubbleLeft(itemView)
        },
        BubbleRight {
            override val layout = R.layout.registration_chat_item_bubble_right
            override fun newHolder(itemView: View) = Holder.BubbleRight(itemView)
        },
        PhotoButton {
            override val layout = R.layout.registration_chat_item_button_photo
            override fun newHolder(itemView: View) = Holder.PhotoButton(itemView)
        },
        PhotoLeft {
            override val layout = R.layout.registration_chat_item_photo_left
            override fun newHolder(itemView: View) = Holder.PhotoLeft(itemView)
        },
        PhotoRight {
            override val layout = R.layout.registration_chat_item_photo_right
            override fun newHolder(itemView: View) = Holder.PhotoRight(itemView)
        },
        Buttons {
            override val layout = R.layout.registration_chat_item_buttons
            override fun newHolder(itemView: View) = Holder.Buttons(itemView)
        },
        Link {
            override val layout = R.layout.registration_chat_item_link
            override fun newHolder(itemView: View) = Holder.Link(itemView)
        };
        abstract val layout: Int
        abstract fun newHolder(itemView: View): Holder
    }

    /**
     * Holds the click subscriptions that ChatItems add when attached; it belongs to the holder,
     * not to the item.
     */
    internal sealed class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val compositeDisposable = CompositeDisposable()

        class BubbleLeft(itemView: View) : Holder(itemView) {
            val registrationChatItemTextLeftText: TextView =
                itemView.findViewById(R.id.registrationChatItemBubbleLeftText)
        }

        class BubbleRight(itemView: View) : Holder(itemView) {
            val registrationChatItemTextRightText: TextView =
                itemView.findViewById(R.id.registrationChatItemBubbleRightText)
        }

        class PhotoLeft(itemView: View) : Holder(itemView) {
            val registrationChatItemPhotoImageLeft: ImageView =
                itemView.findViewById(R.id.registrationChatItemPhotoImageLeft)
        }

        class PhotoRight(itemView: View) : Holder(itemView) {
            val registrationChatItemPhotoImageRight: ImageView =
                itemView.findViewById(R.id.registrationChatItemPhotoImageRight)
        }

        class PhotoButton(itemView: View) : Holder(itemView) {
            val registrationChatItemPhotoButton: MaterialButton =
                itemView.findViewById(R.id.registrationChatItemPhotoButton)
        }

        class Buttons(itemView: View) : Holder(itemView) {
            fun addButtons(buttons: List<Triple<String, Boolean, Consumer<Unit>>>) {
                (itemView as ViewGroup).removeAllViews()
                for ((text, disagree, clicker) in buttons) {
                    (itemView as ViewGroup)
                        .also { viewGroup ->
                            LanvaVexLayoutInflater.from(viewGroup.context)
                                .inflate(R.layout.registration_chat_item_buttons_button, itemView as ViewGroup, false)
                                .also { button ->
                                    button as MaterialButton
                                    button.text = text
                                    button.setOnClickListener(ButtonClickListener(text, clicker, disagree))

                                    // Only disagree buttons get a new tint; every button is
                                    // freshly inflated, so the tint never carries over on
                                    // recycling.
                                    if (disagree) {
                                        button.backgroundTintList = ColorStateList.valueOf(
                                            ContextCompat.getColor(button.context, R.color.registrationChatDisagree)
                                        )
                                    }

                                    viewGroup.addView(button)
                                }
                        }
                }
            }
        }

        /**
         * Shows only the link text; the URL itself stays in ChatItem.Link and is opened from its
         * click subscription.
         */
        class Link(itemView: View) : Holder(itemView) {
            val registrationChatItemLink: TextView =
                itemView.findViewById(R.id.registrationChatItemLink)
        }
    }

}
