/*
 * Shows the user's saved bank cards and lets them add a card, remove a card, make one the default,
 * pay a debt, or add a card through Google Pay, with a 3-D Secure step when the backend asks for
 * one. The activity is the passive view of a presenter: list and button callbacks forward to the
 * presenter, and the presenter calls back through the view methods to switch which parts of the
 * layout are visible. The Google Pay path runs from requestPayment through onActivityResult into
 * handlePaymentSuccess, which posts the wallet token to the backend. If the backend answers with a
 * redirect, a 3-D Secure dialog opens, and its completion callback posts the result and finishes
 * the activity. Several visibility switches depend on boolean resources, so the same code drives
 * layouts that use either a text add button or a custom add row.
 */
package online.lanvavex.app.presentation.activity

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import online.lanvavex.app.Analytics
import online.lanvavex.app.ApplicationDebugLogger
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.BankCard
import online.lanvavex.app.DataModels.addbankcard.CardBody
import online.lanvavex.app.DataModels.post3ds.Post3DsBody
import online.lanvavex.app.DataModels.post3ds.Post3DsResponse
import online.lanvavex.app.R
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.BankCardsPresenter
import online.lanvavex.app.presentation.view.BankCardsView
import online.lanvavex.app.utils.AttachCardViewDelegate
import online.lanvavex.app.utils.PaymentsUtil
import online.lanvavex.app.utils.progress
import online.lanvavex.app.utils.toast
import online.lanvavex.app.widgets.DialogAndroidAlert
import online.lanvavex.app.widgets.RoundedProgressDialog
import online.lanvavex.app.widgets.SpaceDividerItemDecoration

import ru.cloudpayments.sdk.three_ds.ThreeDSDialogListener
import ru.cloudpayments.sdk.three_ds.ThreeDsDialogFragment

/**
 * Implements ThreeDSDialogListener so that the 3-D Secure dialog opened from handlePaymentSuccess
 * reports its outcome back to onAuthorizationFailed or onAuthorizationCompleted.
 */
class BankCardsActivity : BaseLanvavexMvpActivity(), BankCardsView, ThreeDSDialogListener {

    /**
     * Nothing in this class assigns this field, so getStartReceiver reports false.
     */
    private var startReceiver: Boolean = false
    override fun getStartReceiver(): Boolean {
        return startReceiver
    }

    /**
     * The MVP library fills this field with the instance built by provideBankCardsPresenter. It is
     * nullable, but most handlers use !! and so assume injection has finished before onCreate
     * runs.
     */
    @JvmField
    @InjectPresenter
    var bankCardsPresenter: BankCardsPresenter? = null
    /**
     * Resolved from the config component on first use, which is in handlePaymentSuccess or
     * onAuthorizationCompleted. The !! throws at that point if the component holds no service.
     */
    private val backendService: RestApi by lazy {
        val component = Injector.getInstance()
            .provideConfigComponent()
        component.backendService!!
    }

    /**
     * Resolved lazily from the application component the first time a confirmation or button
     * handler logs an event.
     */
    private val analyticAggregator : AnalyticAggregator by lazy {
        val component = Injector.getInstance()
            .provideApplicationComponent()
        component.getAnalyticAggregator()
    }

    /**
     * Created in onCreate and disposed in onDestroy. It holds the addBankCard subscription, so a
     * backend answer that arrives after the activity is destroyed is dropped instead of touching
     * views.
     */
    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Set in onCreate before checkIsReadyToPay runs. requestPayment reads it later, so it must be
     * set by then.
     */
    private lateinit var paymentsClient :PaymentsClient
    /**
     * onActivityResult matches this code to route the wallet's answer, as opposed to the
     * attach-card screen's answer.
     */
    private val LOAD_PAYMENT_DATA_REQUEST_CODE = 991
    /**
     * Assigned in onCreate before the presenter is attached, because the view callbacks
     * (updateCardsList, showAttachCardView, onActivityResult) use it without a check.
     */
    private lateinit var cardsRecyclerViewAdapter: BankCardRecyclerViewAdapter
    /**
     * Built on the first showProgress(true) call and reused afterwards, so repeated calls do not
     * stack dialogs.
     */
    private var operationProgressDialog: RoundedProgressDialog? = null
    private val TAG_3DS = "3ds"

    /**
     * The MVP library calls this factory when it needs the presenter. Taking it from the session
     * component ties the presenter's dependencies to the current session.
     */
    @ProvidePresenter
    fun provideBankCardsPresenter(): BankCardsPresenter {
        val component = Injector.getInstance()
            .provideSessionComponent()
        return component.getBankCardsPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the base activity says to abort, everything below is skipped: no layout, no
        // listeners and no presenter attach.
        if (shouldAbort()) return

        setContentView(R.layout.activity_bank_cards)


        setSupportActionBar(findViewById(R.id.toolbar))
        // The !! relies on setSupportActionBar on the previous line having installed the toolbar.
        val actionBar = supportActionBar!!
        actionBar.setTitle(R.string.bank_cards_screen_title)
        actionBar.setDisplayShowHomeEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(resources.getBoolean(R.bool.showToolbarTitle))

        // The adapter starts empty. Cards arrive later through updateCardsList once the presenter
        // has loaded them.
        cardsRecyclerViewAdapter =
            BankCardRecyclerViewAdapter(
                ArrayList(),
                object : BankCardRecyclerViewAdapter.OnListItemInteractionListener {
                    override fun onMakeDefaultClick(bankCard: BankCard) {
                        // A card that is already the default only gets a toast. No dialog is shown
                        // and the presenter is not called.
                        if (bankCard.mIsDefaultCard) {
                            Toast.makeText(
                                this@BankCardsActivity,
                                R.string.is_default_card_message,
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The card number is formatted into the confirmation message. Only the
                            // positive button reaches the presenter and logs the event.
                            AlertDialog.Builder(this@BankCardsActivity)
                                .setMessage(String.format(getString(R.string.make_card_default), bankCard.mBankCardNumber))
                                .setPositiveButton(android.R.string.ok,
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            bankCardsPresenter!!.onMakeDefaultClick(bankCard)
                                            analyticAggregator.logEvent("add_payment_info", Bundle().apply {
                                                putString("cards", "defualt")
                                            })
                                        }

                                    }
                                )
                                .setNegativeButton(R.string.no,
                                    object : DialogInterface.OnClickListener {
                                        // Left empty on purpose: the builder dismisses the dialog,
                                        // and nothing else changes.
                                        override fun onClick(dialog: DialogInterface?, which: Int) {

                                        }
                                    }
                                )
                                .show()
                        }
                    }

                    override fun onRemoveClick(bankCard: BankCard) {
                        // A resource chooses between the custom dialog and the stock AlertDialog.
                        // Both confirm paths log the same events and call onRemoveCardClick with
                        // the same card.
                        if (resources.getBoolean(R.bool.showCustomAlertDialog)){
                            showCustomRemoveCardDialog(bankCard)
                        }
                        else {
                                AlertDialog.Builder(this@BankCardsActivity)
                                    .setTitle(R.string.confirm_removing)
                                    .setMessage(getString(R.string.confirm_removal, bankCard.mBankCardNumber))
                                    .setNegativeButton(R.string.cancel, null as DialogInterface.OnClickListener?)
                                    .setPositiveButton(R.string.remove, object :
                                        DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            Analytics.event(Analytics.AnalyticsEvent.bankcards_delete_tap, "", 0)
                                            bankCardsPresenter!!.onRemoveCardClick(bankCard)
                                            analyticAggregator.logEvent("remove_from_cart", Bundle())
                                        }

                                    })
                                    .show()
                        }
                    }
                })
        val bankCardsList = findViewById<RecyclerView>(R.id.bankCardsList)
        bankCardsList.setAdapter(cardsRecyclerViewAdapter)
        // This looks up the same RecyclerView as bankCardsList and adds a spacer divider. The !!
        // throws if the drawable resource is missing.
        findViewById<RecyclerView>(R.id.bankCardsList).addItemDecoration(
            SpaceDividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            ).apply {
                setDrawable(ContextCompat.getDrawable(this@BankCardsActivity, R.drawable.divider_space_small)!!)
            })
        // Tapping logs the add tap, asks the presenter to start attaching a card, then logs an
        // analytics event.
        val addCardButton: TextView = findViewById(R.id.addCardButton)
        addCardButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                Analytics.event(Analytics.AnalyticsEvent.bankcards_add_tap, "", 0)
                bankCardsPresenter!!.onAddCardClick()
                analyticAggregator.logEvent("add_to_cart", Bundle())
            }
        })

        // Layouts that enable this resource also have an addCard row, so it gets the same handler
        // as the text button.
        if (resources.getBoolean(R.bool.mangoo)){
            findViewById<LinearLayout>(R.id.addCard).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    Analytics.event(Analytics.AnalyticsEvent.bankcards_add_tap, "", 0)
                    bankCardsPresenter!!.onAddCardClick()
                    analyticAggregator.logEvent("add_to_cart", Bundle())
                }
            })
        }

        if (resources.getBoolean(R.bool.hideBankCardIcon)){
            findViewById<AppCompatImageView>(R.id.warningMessageImage).visibility = View.GONE
        }

        // The debt container is hidden or shown later through showPayDebtView, and this button
        // only forwards the tap.
        val payDebtButton: Button = findViewById(R.id.toRepayButton)
        payDebtButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                bankCardsPresenter!!.onPayDebtClick()
            }
        })

        // Must exist before any wallet result arrives, because handlePaymentSuccess adds its
        // subscription with !!.
        compositeDisposable = CompositeDisposable()
        paymentsClient = PaymentsUtil.createPaymentsClient(this)

        // The readiness check is asynchronous. The Google Pay buttons keep their layout visibility
        // until setPwgAvailable runs on completion.
        checkIsReadyToPay()

        // The safe call means a tap made while the presenter is null does nothing, instead of
        // throwing as the other handlers would.
        findViewById<RelativeLayout>(R.id.gPayButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                bankCardsPresenter?.let{presenter->
                    presenter.onGPayClick()
                }
            }
        })

        if (resources.getBoolean(R.bool.useCustomGPayButton)){
            findViewById<LinearLayout>(R.id.addCardGpay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    bankCardsPresenter?.let{presenter->
                        presenter.onGPayClick()
                    }
                }
            })
        }

        // Called last so that every view and listener the presenter's callbacks touch already
        // exists.
        bankCardsPresenter!!.onAttach()
    }

    /**
     * Asks the wallet client whether Google Pay can be used. getResult rethrows an API failure as
     * ApiException, which is caught and logged, and then the buttons are left as they are.
     */
    private fun checkIsReadyToPay(){
        PaymentsUtil.isReadyToPay(paymentsClient)
            .addOnCompleteListener(object: OnCompleteListener<Boolean> {
                override fun onComplete(value: Task<Boolean>) {
                    try {
                        val result = value.getResult(ApiException::class.java)
                        // The !! throws if the task completes with a null value.
                        setPwgAvailable(result!!)
                    } catch (e: ApiException) {
                        Log.w("isReadyToPay failed", e)
                    }

                }
            })
    }

    /**
     * Shows Google Pay only when the device is ready and the presenter enables it. If either is
     * false, nothing is hidden. With the custom-button resource, the standard button is swapped
     * for the addCardGpay row.
     */
    private fun setPwgAvailable(isAvailable: Boolean) {
        if (isAvailable && bankCardsPresenter?.isGooglePayEnabled()!!){
            findViewById<RelativeLayout>(R.id.gPayButton).visibility = View.VISIBLE
            if (resources.getBoolean(R.bool.useCustomGPayButton)){
                findViewById<RelativeLayout>(R.id.gPayButton).visibility = View.GONE
                findViewById<LinearLayout>(R.id.addCardGpay).visibility = View.VISIBLE
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Detaching only when the activity is finishing keeps the presenter attached across a stop
        // caused by rotation or by moving to the background.
        if (isFinishing()) {
            bankCardsPresenter!!.onDetach()
        }
    }

    override fun onDestroy() {
        compositeDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Switches the screen to the list state first, so that a list arriving after an empty or error
     * message becomes visible.
     */
    override fun updateCardsList(bankCards: List<BankCard>) {
        showCardList()
        cardsRecyclerViewAdapter.updateCards(bankCards)
    }

    /**
     * The Google Pay button is made unclickable here and made clickable again in onActivityResult,
     * which blocks a second request while one is open. org must be non-null, or the !! throws.
     */
    override fun requestPayment(org: String?) {
        findViewById<RelativeLayout>(R.id.gPayButton).isClickable = false

        // The price string and the transaction JSON are built by PaymentsUtil from a fixed amount,
        // and the request is built from that JSON together with org.
        val price = PaymentsUtil.microsToString(1)
        val paymentDataRequestJson = PaymentsUtil.createTransaction(price)

            val request: PaymentDataRequest = PaymentsUtil.createPaymentDataRequest(paymentDataRequestJson, org!!)
        // Starts the wallet sheet. AutoResolveHelper delivers the outcome to onActivityResult
        // under LOAD_PAYMENT_DATA_REQUEST_CODE.
        AutoResolveHelper.resolveTask(
            paymentsClient.loadPaymentData(request),
            this, LOAD_PAYMENT_DATA_REQUEST_CODE)
    }

    /**
     * Swaps the empty or error message for the list. Here the switch to the addCard row depends on
     * useCustomGPayButton, while the other view methods check mangoo.
     */
    @SuppressLint("RestrictedApi")
    private fun showCardList() {
        findViewById<RecyclerView>(R.id.bankCardsList).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.warningMessageContainer).visibility = View.GONE
        findViewById<TextView>(R.id.addCardButton).visibility = View.VISIBLE

        if (resources.getBoolean(R.bool.useCustomGPayButton)){
            findViewById<TextView>(R.id.addCardButton).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addCard).visibility = View.VISIBLE
        }
    }

    @SuppressLint("RestrictedApi")
    override fun showNoCardsMessage() {
        findViewById<RecyclerView>(R.id.bankCardsList).visibility = View.GONE
        findViewById<LinearLayout>(R.id.warningMessageContainer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.warningMessage).setText(R.string.no_bank_cards_message)
        findViewById<AppCompatImageView>(R.id.warningMessageImage).setImageResource(R.drawable.ic_credit_card)
        findViewById<TextView>(R.id.addCardButton).visibility = View.VISIBLE

        if (resources.getBoolean(R.bool.mangoo)){
            findViewById<TextView>(R.id.addCardButton).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addCard).visibility = View.VISIBLE
        }
    }

    @SuppressLint("RestrictedApi")
    override fun showLoadingCardsError() {
        findViewById<RecyclerView>(R.id.bankCardsList).visibility = View.GONE
        findViewById<LinearLayout>(R.id.warningMessageContainer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.warningMessage).setText(R.string.failed_to_load_cards)
        findViewById<AppCompatImageView>(R.id.warningMessageImage).setImageResource(R.drawable.ic_warning)
        findViewById<TextView>(R.id.addCardButton).visibility = View.GONE

        if (resources.getBoolean(R.bool.mangoo)){
            findViewById<LinearLayout>(R.id.addCard).visibility = View.GONE
        }
    }

    /**
     * With no cards, the list is hidden by showNoCardsMessage, so it is shown first to make the
     * adapter's attaching progress visible before the attach screen opens.
     */
    override fun showAttachCardView(paymentPageUri: String) {
        if (cardsRecyclerViewAdapter.itemCount == 0) {
            showCardList()
        }
        cardsRecyclerViewAdapter.showCardAttachingProcess()
        cardsRecyclerViewAdapter.notifyDataSetChanged()
        AttachCardViewDelegate.showAttachCardScreen(this, paymentPageUri)
    }

    @SuppressLint("RestrictedApi")
    override fun showLoading(shouldShow: Boolean) {
        if (shouldShow) {
            findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE
            findViewById<TextView>(R.id.addCardButton).visibility = View.VISIBLE

            if (resources.getBoolean(R.bool.mangoo)){
                findViewById<TextView>(R.id.addCardButton).visibility = View.GONE
                findViewById<LinearLayout>(R.id.addCard).visibility = View.VISIBLE
            }
        } else {
            findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE
            findViewById<TextView>(R.id.addCardButton).visibility = View.GONE

            if (resources.getBoolean(R.bool.mangoo)){
                findViewById<LinearLayout>(R.id.addCard).visibility = View.GONE
            }
        }
    }

    /**
     * The isShowing checks make repeated show or hide calls harmless. The dialog is not
     * cancelable, so the user cannot dismiss it while a request runs.
     */
    override fun showProgress(show: Boolean) {
        if (show) {
            Log.i("lanvavex", "Show loading")
            if (operationProgressDialog == null) {
                operationProgressDialog = RoundedProgressDialog(this)
            }
            operationProgressDialog?.let {
                if (!it.isShowing) {
                    it.setMessage(getString(R.string.processing_request))
                    it.setCancelable(false)
                    it.show()
                }
            }
        } else {
            Log.i("lanvavex", "Hide loading")
            operationProgressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    /**
     * A null or empty message falls back to the generic try-again text.
     */
    override fun showOperationFailedMessage(message: String?) {
        if (message == null || message.isEmpty()) {
            Toast.makeText(this, R.string.please_try_again_later, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun showPayDebtView(show: Boolean) {
        findViewById<LinearLayout>(R.id.payDebtContainer).setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun showDebtPaidMessage() {
        Toast.makeText(this, R.string.pay_debt_success_message, Toast.LENGTH_LONG).show()
    }

    /**
     * Only null falls back to the debt-failure text. Any other message is shown as given.
     */
    override fun showMessage(message: String?) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, R.string.pay_debt_fail_message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Routes two kinds of result: the wallet sheet's answer and the attach-card screen's answer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                when (resultCode) {
                    // Result codes other than OK and error, such as a user cancel, fall through
                    // without action, but the button below is still made clickable again.
                    Activity.RESULT_OK -> {
                        handlePaymentSuccess(PaymentData.getFromIntent(data!!)!!)
                    }

                    AutoResolveHelper.RESULT_ERROR -> {
                        val status = AutoResolveHelper.getStatusFromIntent(data)
                        handlePaymentError(status!!.getStatusCode())
                    }
                }
                // Re-enables the button that requestPayment disabled, whatever the result code.
                findViewById<RelativeLayout>(R.id.gPayButton).isClickable = true
            }
            // Result of the card attaching screen
            Constants.REQUEST_ATTACH_BANK_CARD_CODE -> {

                // Only the cancel code is handled here. It removes the attaching progress row and
                // reloads the cards from the presenter.
                if (resultCode == Constants.RESULT_ATTACH_BANK_CARD_CANCEL_CODE) {
                    cardsRecyclerViewAdapter.hideCardAttachingProgress()
                    bankCardsPresenter?.let{presenter->
                        presenter.getCards()
                    }
                }
            }
        }


    }

    /**
     * Posts the wallet token to the backend under the label Google Pay, on the io scheduler, and
     * handles the answer on the main thread. If there is no token, nothing is sent and the user
     * sees nothing.
     */
    private fun handlePaymentSuccess(paymentData: PaymentData) {

        val token = paymentData.getPaymentMethodToken()

        if (token != null) {
            backendService.addBankCard(CardBody("Google Pay", token.token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result->
                    when (result) {
                        is Result.Success -> {
                            val r = result.response

                                    var redirect3DS = r.redirect3DS

                                    // A non-empty acsUrl means the bank requires 3-D Secure.
                                    // Otherwise the answer is read as the card already being
                                    // present, and the card_already_added toast is shown.
                                    if (redirect3DS != null && redirect3DS.acsUrl != null && redirect3DS.acsUrl!!.isNotEmpty()) {
                                        MyFragment.newInstance(
                                            redirect3DS.acsUrl!!,
                                            redirect3DS.md!!,
                                            redirect3DS.paReq!!
                                        )
                                            .show(fragmentManager, TAG_3DS)
                                    } else {

                                        Toast.makeText(this, R.string.card_already_added, Toast.LENGTH_SHORT).show()
                                    }



                        }
                        is Result.Error -> {
                            // An error result is shown to the user by the shared toast helper.
                            toast(result)
                        }
                    }
                }).addTo(compositeDisposable!!)
        }
    }

    /**
     * Extends the 3-D Secure dialog so its view fits the system windows and its web page scrolls
     * when the user taps a form field.
     */
    class MyFragment : ThreeDsDialogFragment() {

        companion object {

            /**
             * Copies the arguments built by the base factory, so the base class finds the acsUrl,
             * md and paReq values it expects in this subclass.
             */
            fun newInstance(acsUrl: String, md: String, paReq: String): MyFragment {
                val result = MyFragment()
                result.arguments = ThreeDsDialogFragment.newInstance(acsUrl, md, paReq).arguments
                return result
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val result = super.onCreateView(inflater, container, savedInstanceState)
            // The !! assumes the base view was created.
            result!!.fitsSystemWindows = true

            val webView = result.findViewById<WebView>(R.id.web_view_three_ds)
            // The listener scrolls the 3-D Secure page down after a tap on an input field, so the
            // field is not left under the keyboard.
            webView.setOnTouchListener(WebViewPageDownListener(webView))

            return result
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * The status code is only logged. The user gets no message on this path.
     */
    private fun handlePaymentError(statusCode: Int) {
        val errorCode = String.format("Error code: %d", statusCode)
        Log.e("loadPaymentData failed", errorCode)
    }

    /**
     * Builds the same confirmation text as the stock dialog, but through DialogAndroidAlert, and
     * shows it with the support fragment manager. Cancel does nothing.
     */
    internal fun showCustomRemoveCardDialog(bankCard: BankCard){

        val confirmRemove = resources.getString(R.string.confirm_removing)
        val confirmRemoveMessage = String.format(
            resources.getString(R.string.confirm_removal),
            bankCard.mBankCardNumber
        )
        val agreeActionText = resources.getString(R.string.remove)
        val cancelActionText = resources.getString(R.string.cancel)
        val dialog = DialogAndroidAlert.getDialogAlertAndroid(confirmRemoveMessage, agreeActionText, cancelActionText,
            object : DialogAndroidAlert.DelegateDialogAndroid {
                override fun onSuccess() {
                    Analytics.event(Analytics.AnalyticsEvent.bankcards_delete_tap, "", 0)
                    bankCardsPresenter!!.onRemoveCardClick(bankCard)
                    analyticAggregator.logEvent("remove_from_cart", Bundle())
                }

                override fun onCancel() {}
            }, confirmRemove, true)

        dialog.show(supportFragmentManager, "RemoveCardDialog")
    }


    /**
     * The SDK's error text goes only to the debug log. The user sees a generic unknown-error
     * toast.
     */
    override fun onAuthorizationFailed(error: String?) {
        ApplicationDebugLogger.logLine("3DS authorization failed: " + error)

        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends md and paRes to the backend with a progress indicator. Success closes this screen, and
     * an error is shown through the toast helper.
     */
    override fun onAuthorizationCompleted(md: String, paRes: String) {

        backendService.post3Ds(Post3DsBody(md, paRes)).progress(this)
            .subscribe(object : Consumer<Result<Post3DsResponse>> {
                override fun accept(result: Result<Post3DsResponse>) {

                    Log.e("asdf", "AttachBankCardActivity.onAuthorizationCompleted " + result)

                    when (result) {
                        is Result.Success -> {
                            finish()
                        }
                        is Result.Error -> {
                            toast(result)
                        }
                    }
                }
            } ).addTo(createDisposable)
    }
}
