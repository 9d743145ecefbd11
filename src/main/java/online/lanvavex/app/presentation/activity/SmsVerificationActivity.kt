/*
 * Runs the screen where the user enters the SMS sign-in code, using the Moxy MVP pattern: views
 * send raw input and clicks to SmsVerificationPresenter, and the presenter calls back through the
 * SmsVerificationView methods to toggle buttons, show errors, show the resend countdown and
 * navigate. Code entry can also be automatic: once SmsLoginActivity delivers a consent intent on
 * its relay, the user is asked to share the SMS, and the first run of digits in it is written into
 * the code field. That write fires the same TextWatcher as typing, so the presenter sees both
 * paths the same way. The relay subscription and the countdown timer are held in fields and
 * released in onDestroy.
 */
package online.lanvavex.app.presentation.activity

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.phone.SmsRetriever

import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.SmsToken
import online.lanvavex.app.ImportDialog
import online.lanvavex.app.R
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.SmsVerificationPresenter
import online.lanvavex.app.presentation.view.SmsVerificationView
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper
import online.lanvavex.app.widgets.RoundedProgressDialog

import rx_activity_result2.RxActivityResult

import io.reactivex.disposables.Disposable

class SmsVerificationActivity : BaseLanvavexMvpActivity(), SmsVerificationView {

    /**
     * Moxy fills this field before onCreate's listeners can use it, creating the instance through
     * providePresenter.
     */
    @InjectPresenter
    lateinit var smsVerificationPresenter: SmsVerificationPresenter

    /**
     * Created on the first showLoading(true) and reused for every later show and hide.
     */
    private var loadingDialog: RoundedProgressDialog? = null
    /**
     * Kept so onDestroy can stop relay events from reaching this activity after it is gone.
     */
    private var consentSubscription: Disposable? = null
    private val analyticAggregator: AnalyticAggregator by lazy {
        Injector.getInstance().provideApplicationComponent().analyticAggregator
    }

    override fun getStartReceiver() = false

    /**
     * Moxy calls this instead of constructing the presenter, so the instance comes from the
     * session component.
     */
    @ProvidePresenter
    fun providePresenter(): SmsVerificationPresenter =
        Injector.getInstance().provideSessionComponent().smsVerificationPresenter

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the base class asks to abort, no layout, listeners or SMS receiver are set up.
        if (shouldAbort()) return

        setContentView(R.layout.activity_sms_verification)


        // Every change, including the programmatic setText calls from consent, setSmsCode and
        // clearCodeInput, sends the full current text to the presenter.
        findViewById<EditText>(R.id.editTextSmsCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                smsVerificationPresenter.onSmsCodeChanged(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })


        // The analytics event is recorded with an empty label and zero value before the presenter
        // handles the submit.
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            Analytics.event(
                Analytics.AnalyticsEvent.signin_pincode_sent,
                "",
                0
            )
                smsVerificationPresenter.onSubmitClick()
            }

        findViewById<Button>(R.id.buttonResendCode).setOnClickListener {
            smsVerificationPresenter.onResendCodeClick()
        }

        SmsLoginActivity.registerSmsReceiver(this)

        // Asks the user for consent to read the SMS and fills the code in from its text
        consentSubscription = SmsLoginActivity.consentIntentRelay
            .filter { it.value != null }
            .map { it.value!! }
            .subscribe { consentIntent ->
                SmsLoginActivity.consentIntentRelay.accept(NullableWrapper())
                // Only an OK result that carries data is handled; a declined or cancelled consent
                // ends with no feedback.
                RxActivityResult.on(this).startIntent(consentIntent)
                    .filter { it.resultCode() == Activity.RESULT_OK && it.data() != null }
                    .subscribe { result ->
                        val message = result.data().getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)

                        // The first run of two or more digits is taken, e.g. "Your code 4821,
                        // valid 5 min" gives "4821"; a lone digit is skipped. With no match, the
                        // whole message is logged as an exception.
                        Regex("\\d{2,}").find(message)?.value?.also {
                            // targetUI() is the activity instance current when the result arrives,
                            // which may be a recreated one rather than the one that launched the
                            // intent.
                            result.targetUI().findViewById<EditText>(R.id.editTextSmsCode).run {
                                setText(it)
                                // Posted so the cursor moves to the end only after setText has
                                // been applied.
                                post { setSelection(text.length) }
                            }
                        } ?: KotlinUtils.logException(UnrecognizedSmsException("unrecognized SMS: $message"))
                    }
            }

    }



    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the consent dialog or another screen.
        smsVerificationPresenter.onAttach()
    }

    override fun onDestroy() {
        // Cancelling the timer here stops onTick from writing to views of a destroyed activity.
        consentSubscription?.dispose()
        consentSubscription = null
        newTokenTimer?.cancel()
        newTokenTimer = null
        super.onDestroy()
    }

    /**
     * Normally isShow just toggles visibility. When the showSubmitButton resource is true, the
     * button stays visible and isShow instead swaps between the disabled and normal backgrounds
     * and sets isClickable.
     */
    override fun showSubmitButton(isShow: Boolean) {
        findViewById<Button>(R.id.submitButton).visibility = if (isShow) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        if (resources.getBoolean(R.bool.showSubmitButton)) {
            findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
            if (!isShow) {
                findViewById<Button>(R.id.submitButton).background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_background_disabled)
                findViewById<Button>(R.id.submitButton).isClickable = false
            } else {
                findViewById<Button>(R.id.submitButton).background =
                    ContextCompat.getDrawable(this, R.drawable.rounded_button_background)
                findViewById<Button>(R.id.submitButton).isClickable = true
            }
        }
    }

    override fun showPhoneNumber(phoneNumber: String) {
        findViewById<TextView>(R.id.smsPhoneNumber).text = phoneNumber
    }

    override fun setSmsCode(code: String) {
        findViewById<EditText>(R.id.editTextSmsCode).setText(code)
    }

    override fun showMap() {
        KotlinUtils.log("SmsVerificationActivity.showMap")
        val intent = Intent(this, MapActivity::class.java)
        // Clearing the task makes MapActivity the root, so back cannot return to sign-in.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }


    /**
     * Back always goes to the phone-entry screen and closes this one.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, SmsLoginActivity::class.java))
        finish()
    }

    /**
     * Every ErrorCode has its own message. Only UserBlocked gets an OK handler, which restarts
     * from LoadingActivity in a cleared task. For other codes OK just closes the dialog, and a
     * blocked user who cancels with back also stays here.
     */
    override fun showError(errorCode: SmsVerificationView.ErrorCode) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.sign_in_dialog_error_title)
        when (errorCode) {
            SmsVerificationView.ErrorCode.WrongCode -> builder.setMessage(R.string.sign_in_dialog_wrong_code_message)
            SmsVerificationView.ErrorCode.ExceededAttempts -> builder.setMessage(R.string.sign_in_dialog_attempt_exceeded)
            SmsVerificationView.ErrorCode.CodeHasExpired -> builder.setMessage(R.string.sign_in_dialog_code_expired)
            SmsVerificationView.ErrorCode.UnexpectedError -> builder.setMessage(R.string.please_try_again_later)
            SmsVerificationView.ErrorCode.UserBlocked -> builder.setMessage(R.string.account_is_blocked)
        }
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok, if (errorCode == SmsVerificationView.ErrorCode.UserBlocked) DialogInterface.OnClickListener { _, _ ->
            val intent = LoadingActivity.newIntent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else null)
        builder.show()
    }

    override fun clearCodeInput() {
        findViewById<EditText>(R.id.editTextSmsCode).setText("")
    }

    /**
     * With the anytime_kz flag and an identity result, the import dialog is shown first; in every
     * other case registration opens at once. This activity is not finished, so it stays behind
     * registration.
     */
    override fun showRegistrationScreen(isIdentity: Boolean) {
        if (resources.getBoolean(R.bool.anytime_kz)) {
            if (isIdentity)
                showDialogImport(getString(R.string.title_after), false)

            else
                openRegistration()
        } else
            openRegistration()
    }

    override fun showChatRegistrationScreen() {
        startActivity(ChatRegistrationActivity.newIntent())
        finish()
    }

    fun openRegistration() {
        startActivity(RegistrationActivity.newIntent())
    }

    /**
     * Runs as a two-step dialog: the first call passes false, and accepting it reopens the dialog
     * titled title_import with true. Accepting that second one calls the presenter, and rejecting
     * at either step opens registration.
     */
    fun showDialogImport(titleId: String, isSendRequest: Boolean) {
        ImportDialog.show(
            supportFragmentManager,
            object : ImportDialog.InspectConditionHandler {

                override fun onAccept() {
                    if (isSendRequest) smsVerificationPresenter.onImpotrClick()
                    else
                        showDialogImport(getString(R.string.title_import), true)
                }

                override fun onFail() {
                    openRegistration()
                }
            },
            titleId
        )
    }

    /**
     * At most one countdown runs at a time; showTokenStatus calls made while it runs neither
     * restart it nor correct its remaining time.
     */
    private var newTokenTimer: CountDownTimer? = null
    override fun showTokenStatus(smsToken: SmsToken) {
        // Any wait above one second starts a countdown. For example, 125 seconds becomes 125000 ms
        // ticking every 1000 ms; a tick with 95000 ms left gives 95 s and shows "01:35". A wait of
        // 0 or 1 shows the resend button right away.
        if (smsToken.cantRecreateTokenForSeconds > 1) {
            findViewById<TextView>(R.id.smsCodeHintMessage).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonResendCode).visibility = View.GONE
            if (newTokenTimer == null) {
                newTokenTimer = object : CountDownTimer(
                    (smsToken.cantRecreateTokenForSeconds * 1000L).toLong(),
                    1000L
                ) {
                    override fun onTick(millisUntilFinished: Long) {
                        val secondDuration = (millisUntilFinished / 1000).toInt()
                        val minutes = secondDuration / 60
                        val seconds = secondDuration % 60
                        val formattedTime = String.format("%02d:%02d", minutes, seconds)
                        findViewById<TextView>(R.id.smsCodeHintMessage).text =
                            getString(R.string.sms_code_recreate_hint, formattedTime)
                    }

                    // Clearing the field lets the next showTokenStatus start a fresh countdown.
                    override fun onFinish() {
                        showResendCodeButton()
                        cancel()
                        newTokenTimer = null
                    }
                }
                newTokenTimer?.start()
            }
        } else {
            showResendCodeButton()
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until showLoading(false). Hiding does nothing if
     * it was never created or is already closed.
     */
    override fun showLoading(isShow: Boolean) {
        if (isShow) {
            if (loadingDialog == null) {
                loadingDialog = RoundedProgressDialog(this)
            }
            loadingDialog?.run {
                setMessage(getString(R.string.processing_request))
                setCancelable(false)
                show()
            }
        } else {
            loadingDialog?.run {
                if (isShowing) dismiss()
            }
        }
    }

    /**
     * Used only to report an SMS text with no digit run through KotlinUtils.logException.
     */
    private class UnrecognizedSmsException(message: String) : Exception(message)

    /**
     * Called when the countdown finishes and when no wait applies: it hides the hint and shows the
     * resend button.
     */
    internal fun showResendCodeButton() {
        findViewById<TextView>(R.id.smsCodeHintMessage).visibility = View.GONE
        findViewById<Button>(R.id.buttonResendCode).visibility = View.VISIBLE
    }
}
