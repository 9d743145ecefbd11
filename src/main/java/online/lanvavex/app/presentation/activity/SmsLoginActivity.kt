/*
 * Runs the phone-number sign-in screen: it wires the layout's fields and buttons to
 * SmsLoginPresenter, and implements SignInView so the presenter can toggle the submit button,
 * loading dialog, error dialogs and captcha panel. A single SMS Retriever receiver in the
 * companion, registered in onCreate, pushes each user-consent intent it receives into
 * consentIntentRelay. When consent is requested without a captcha, the screen waits up to three
 * seconds for a captcha value from the Firebase messaging relay before falling back to showing the
 * captcha image. That wait's subscription is kept in compositeDisposable, which onDestroy clears.
 */
package online.lanvavex.app.presentation.activity

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.Activities.TechActivity
import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.CaptchaModel
import online.lanvavex.app.R
import online.lanvavex.app.ShowUrlService
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.data.push.firebase.LanvavexFirebaseMessagingService
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.SmsLoginPresenter
import online.lanvavex.app.presentation.view.SignInView
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper
import online.lanvavex.app.utils.PhoneNumberTextWatcher
import online.lanvavex.app.utils.toSingle
import online.lanvavex.app.widgets.RoundedProgressDialog

class SmsLoginActivity : BaseLanvavexMvpActivity(), SignInView {

    /**
     * Lazy, so the config component is first read when startSmsUserConsent checks for Google
     * mobile services.
     */
    private val mobileServices by lazy {
        Injector.getInstance().provideConfigComponent().mobileServices
    }

    /**
     * Created on the first showLoading(true) and reused for later calls.
     */
    private var loadingDialog: RoundedProgressDialog? = null

    /**
     * Holds the captcha-relay subscription so that onDestroy can dispose it before a late emission
     * reaches views of a finished activity.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * The shown code only reads this, through getStartReceiver.
     */
    private var startReceiver = false

    companion object {

        /**
         * A BehaviorRelay replays its latest value, so a subscriber that arrives after the SMS
         * still gets the consent intent. startSmsUserConsent resets it to an empty wrapper so an
         * intent from an earlier attempt is not replayed.
         */
        val consentIntentRelay: BehaviorRelay<NullableWrapper<Intent>> = BehaviorRelay.create()

        /**
         * Declared in the companion, so every activity that calls registerSmsReceiver shares this
         * one instance.
         */
        private val smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) {
                    return
                }
                // SMS Retriever broadcasts carry a Status under EXTRA_STATUS, and its status code
                // picks the branch below.
                val statusExtra: Parcelable = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS)
                val statusCode = (statusExtra as Status).statusCode
                when (statusCode) {
                    // Only SUCCESS forwards the consent intent. Any other code, such as a timeout,
                    // is logged as SmsRetrieverException and nothing reaches the relay.
                    CommonStatusCodes.SUCCESS -> {
                        val consentIntent = intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        consentIntentRelay.accept(NullableWrapper(consentIntent))
                    }
                    else -> KotlinUtils.logException(SmsRetrieverException("statusCode: " + statusCode))
                }
            }
        }

        /**
         * Passing SmsRetriever.SEND_PERMISSION means broadcasts from senders that lack that
         * permission are not delivered to this receiver.
         */
        fun registerSmsReceiver(activity: Activity) {
            activity.registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null)
        }

    }

    override fun getStartReceiver(): Boolean {
        return startReceiver
    }

    @InjectPresenter
    lateinit var smsLoginPresenter: SmsLoginPresenter

    /**
     * Moxy calls this to obtain the presenter, which here comes from the session component instead
     * of being constructed directly.
     */
    @ProvidePresenter
    fun providePresenter(): SmsLoginPresenter {
        return Injector.getInstance().provideSessionComponent().signInPresenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base class aborts, no layout is inflated and none of the listeners below are
        // attached.
        if (shouldAbort()) return

        setContentView(R.layout.activity_sign_in)

        // The hint is set only when this layout variant contains a captcha field.
        if (findViewById<AppCompatEditText?>(R.id.captchaEditText) != null) {
            findViewById<EditText>(R.id.captchaEditText).hint = TranslationTable.getString(R.string.captcha_hint)
        }

        if (resources.getBoolean(R.bool.show_sms_login_logo)) {
            Glide.with(this).load(R.drawable.smart44).into(findViewById<ImageView>(R.id.brand_image2))
        }


        // Every edit of the phone field is passed to the presenter as a plain string.
        val phoneNumberTextWatcher = PhoneNumberTextWatcher(findViewById(R.id.phoneNumberEditText), PhoneNumberTextWatcher.ChangeListener {
            smsLoginPresenter.onPhoneNumberChanged(it.toString())
        })
        findViewById<EditText>(R.id.phoneNumberEditText).addTextChangedListener(phoneNumberTextWatcher)

        // For example, a resource value of "7" pre-fills the field with "+7", with the cursor at
        // the end.
        val countryCodeDefault = resources.getString(R.string.default_phone_countrycode)
        if (!TextUtils.isEmpty(countryCodeDefault)) {
            setPhoneNumber("+$countryCodeDefault")
        }

        // The link appears only when branding supplies a non-empty privacy URL and the resource
        // flag is on. A failure while opening it is logged and not shown to the user.
        if (!TextUtils.isEmpty(smsLoginPresenter.brandingInfo?.links?.privacyPolicyUrl)
                && resources.getBoolean(R.bool.showLoginPrivacy)) {
            val textPrivacyPolicy = findViewById<TextView>(R.id.textPrivacyPolicy)
            textPrivacyPolicy.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textPrivacyPolicy)
                    .setOnClickListener {
                        try {
                            ShowUrlService.showUrl(this, smsLoginPresenter.brandingInfo?.links?.privacyPolicyUrl)
                        } catch (e: Exception) {
                            Log.e("lanvavex", e.toString())
                        }
                    }
        } else {
            findViewById<TextView>(R.id.textPrivacyPolicy).visibility = View.GONE
        }

        val showCarsButton = findViewById<Button>(R.id.showCarsButton)
        showCarsButton.visibility = if (resources.getBoolean(R.bool.is_show_cars)) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.showCarsButton).setOnClickListener {
            KotlinUtils.log("SmsLoginActivity.showCarsButton")
            // MapActivity is opened with the "preview-mode" extra set to true.
            this.startActivity(Intent(this, MapActivity::class.java).apply { putExtra("preview-mode", true) })
        }

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            Analytics.event(Analytics.AnalyticsEvent.signin_phone_sent, "", 0)
            smsLoginPresenter.onSubmitClick()
        }
        findViewById<Button>(R.id.techMenu).setOnClickListener {
            startActivity(Intent(this, TechActivity::class.java))
        }
        findViewById<AppCompatEditText>(R.id.captchaEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                smsLoginPresenter.onCaptchaChanged(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(s: CharSequence?, i: Int, i1: Int, i2: Int) {
            }
        })
        // Tapping anywhere on the row asks for a new captcha and starts an endless spin of the
        // refresh icon. The spin stops only when stopRefreshAnimation is called.
        findViewById<LinearLayout>(R.id.captchaRow).setOnClickListener {
            Analytics.event(Analytics.AnalyticsEvent.signin_captcha_sent, "", 0)
            smsLoginPresenter.onRefreshCaptchaClick()
            findViewById<ImageView>(R.id.captchaRefresh)
                    .startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_infinite))
        }

        // Registers the shared receiver so consent intents reach consentIntentRelay while this
        // screen waits for the SMS.
        registerSmsReceiver(this)
    }

    override fun onDestroy() {
        // Disposes the captcha wait, so its callbacks cannot run after destruction.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The presenter is notified on every resume, including when the user returns from
        // TechActivity or MapActivity.
        smsLoginPresenter.onAttach()
    }

    override fun showSubmitButton(show: Boolean) {
        findViewById<Button>(R.id.submitButton).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setPhoneNumber(phoneNumber: String) {
        findViewById<EditText>(R.id.phoneNumberEditText).setText(phoneNumber)
        // Moves the cursor to the end so typing continues after any prefilled country code.
        findViewById<EditText>(R.id.phoneNumberEditText).setSelection(findViewById<EditText>(R.id.phoneNumberEditText).text.length)
    }

    override fun showSmsVerificationScreen() {
        val intent = Intent(this, SmsVerificationActivity::class.java)
        startActivity(intent)
        // Finishing removes the sign-in screen from the back stack once verification begins.
        finish()
    }

    override fun showLoading(show: Boolean) {
        if (show) {
            if (loadingDialog == null) loadingDialog = RoundedProgressDialog(this)
            loadingDialog!!.apply {
                setMessage(getString(R.string.sms_code_waiting_hint))
                setTitle(R.string.sms_code_waiting_title)
                // Not cancelable, so only a later showLoading(false) removes it.
                setCancelable(false)
                this.show()
            }
        } else {
            // Dismisses the dialog only if it was created and is currently showing.
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    override fun showError(errorCode: SignInView.ErrorCode, message: String?) {
        // Only these two codes produce a dialog, and any other code shows nothing. A null message
        // falls back to the generic "try again later" text.
        when (errorCode) {
            SignInView.ErrorCode.CaptchaRequestError, SignInView.ErrorCode.SmsCodeRequestError -> {
                Analytics.event(Analytics.AnalyticsEvent.signin_phone_error, errorCode.name + " : " + message, 0)
                AlertDialog.Builder(this).apply {
                    setCancelable(true)
                    setTitle(R.string.sign_in_dialog_error_title)
                    if (message == null) {
                        setMessage(R.string.please_try_again_later)
                    } else {
                        setMessage(message)
                    }
                    setPositiveButton(android.R.string.ok, null)
                }.create().show()
            }
        }
    }

    override fun showCaptcha(captcha: CaptchaModel) {
        // Restores clicks on the submit button, which startSmsUserConsentWithoutCaptcha disables.
        findViewById<Button>(R.id.submitButton).apply { isClickable = true }
        findViewById<LinearLayout>(R.id.captchaContainer).visibility = View.VISIBLE
        findViewById<EditText>(R.id.phoneNumberEditText).visibility = View.GONE
        findViewById<TextView>(R.id.signInHint).visibility = View.GONE
        // Decodes the captcha bytes in memory. If the bytes cannot be decoded, decodeStream yields
        // null and the image view is left empty.
        findViewById<ImageView>(R.id.captchaImage).setImageBitmap(BitmapFactory.decodeStream(ByteArrayInputStream(captcha.mImageBytes)))
    }

    override fun startSmsUserConsentWithoutCaptcha(captcha: CaptchaModel) {
        // Blocks further submits and the tech menu while the captcha value is awaited.
        findViewById<Button>(R.id.submitButton).apply { isClickable = false }
        findViewById<Button>(R.id.techMenu).apply { isClickable = false }
        // take(1) accepts only the first captcha, and timeout turns three seconds of silence into
        // an error. If a value arrives after 1.2 s, it goes to the presenter and consent starts.
        // If nothing arrives within 3 s, showCaptcha runs, which re-enables submit but leaves the
        // tech menu unclickable.
        val disposable = LanvavexFirebaseMessagingService.captchaRelay
                .take(1)
                .timeout(3L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    smsLoginPresenter.onCaptchaChanged(it)
                    startSmsUserConsent()
                }, {
                    showCaptcha(captcha)
                    Log.e("LanvaVex", it.localizedMessage, it)
                })
        disposable.addTo(compositeDisposable)
    }

    override fun hideCaptcha() {
        findViewById<EditText>(R.id.phoneNumberEditText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.signInHint).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.captchaContainer).visibility = View.GONE
    }

    override fun showTechMenu() {
        findViewById<Button>(R.id.techMenu).visibility = View.INVISIBLE
    }

    override fun stopRefreshAnimation() {
        findViewById<ImageView>(R.id.captchaRefresh).clearAnimation()
    }

    override fun startSmsUserConsent() {
        // Clears any consent intent left from a previous attempt before a new one can arrive.
        consentIntentRelay.accept(NullableWrapper())
        // Without Google mobile services, the SMS is requested right away. With them, requestSms
        // runs only after the consent task succeeds, and a null sender accepts a message from any
        // number.
        if (mobileServices.isGmsAvailable()) {
            toSingle(SmsRetriever.getClient(this).startSmsUserConsent(null))
                    .subscribeBy(onSuccess = {
                        smsLoginPresenter.requestSms()
                    })
                    .addTo(createDisposable)
        } else {
            smsLoginPresenter.requestSms()
        }
    }

    /**
     * Wraps non-success retriever status codes so they can be logged as exceptions.
     */
    private class SmsRetrieverException(message: String) : Exception(message)

}
