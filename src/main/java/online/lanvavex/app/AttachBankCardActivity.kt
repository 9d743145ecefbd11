/*
 * Collects a card number, expiry, CVV and holder name, reformats and checks the fields as the user
 * types, and on submit encrypts the card into a cryptogram with the CloudPayments SDK using the
 * publicId taken from the payment page URI. The cryptogram goes to the backend; when the reply
 * carries a 3-D Secure redirect, a dialog opens the bank page, and its completion callback posts
 * md and paRes back before closing. Formatting subscriptions live in createDisposable from
 * onCreate, while validation and the submit flow live in startDisposable from onStart. Callers
 * enter through nativeLaunched, which starts the screen for a result.
 */
package online.lanvavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.annotation.StringRes

import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.jakewharton.rxbinding2.widget.editorActions
import com.jakewharton.rxbinding2.widget.textChanges

import io.reactivex.Single
import io.reactivex.functions.Predicate
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign

import kotlinx.android.synthetic.main.activity_attach_bank_card.*

import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.DataModels.addbankcard.CardBody
import online.lanvavex.app.DataModels.addbankcard.CardResponse
import online.lanvavex.app.DataModels.post3ds.Post3DsBody
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.loggedClicks
import online.lanvavex.app.utils.progress
import online.lanvavex.app.utils.toast

import ru.cloudpayments.sdk.cp_card.CPCard
import ru.cloudpayments.sdk.three_ds.ThreeDSDialogListener
import ru.cloudpayments.sdk.three_ds.ThreeDsDialogFragment

class AttachBankCardActivity : BaseLanvavexActivity(), ThreeDSDialogListener {
    /**
     * Set in onCreate and read in onStart to extract the publicId, so onCreate must finish setting
     * it before any click is handled.
     */
    private lateinit var paymentPageUri: String
    private val backendService: RestApi by lazy {
        Injector.getInstance().provideConfigComponent().backendService!!
    }


    /**
     * Pairs an input with a getter for its normalised value, a check on that value, and the error
     * text shown on the field when the check fails.
     */
    private class ValidationData(
        val field: EditText,
        val value: () -> String,
        val valid: (String) -> Boolean,
        @StringRes val message: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldAbort()) return

        requestPortrait()
        setContentView(R.layout.activity_attach_bank_card)
        /**
         * The !! throws if the extra is absent; newIntent always supplies it.
         */
        paymentPageUri = intent.getStringExtra(KEY_PAYMENT_PAGE_URI)!!

        setSupportActionBar(toolbar)
        supportActionBar!!.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.add_a_card)
        }
        toolbar.setNavigationOnClickListener { finish() }

        /**
         * On every edit, strips non-digits, cuts to maxLength and inserts separators in list
         * order; listing the highest index first keeps earlier inserts from shifting later ones.
         * Example: "12345678901234567" trims to "1234567890123456", then inserts at 12, 8 and 4 to
         * give "1234 5678 9012 3456".
         */
        val format: (EditText, Int, List<Pair<Int, Char>>) -> Unit = { field, maxLength, insertions ->
            createDisposable += field.afterTextChangeEvents().subscribe {
                val text = it.editable()?.toString() ?: ""
                StringBuilder(digits(text).take(maxLength)).apply {
                    insertions.forEach { (index, char) ->
                        if (this.length > index) {
                            insert(index, char)
                        }
                    }
                }.toString()
                    .takeIf { it != text }
                    ?.also {
                        // Writing back only when the text changed matters because setText raises
                        // another afterTextChange event; the second pass yields the same text and
                        // stops. A cursor at the old end moves to the new end, otherwise it keeps
                        // its offset.
                        val sel = field.selectionStart
                        field.setText(it)
                        field.setSelection(if (sel == text.length) it.length else sel)
                    }
            }
        }

        format(attachBankCardNumber, 16, listOf(12 to ' ', 8 to ' ', 4 to ' '))
        format(attachBankCardExpiration, 4, listOf(2 to '/'))

        /**
         * Hides the keyboard on the CVV field's IME action; returning true marks every action as
         * handled.
         */
        attachBankCardCvv.editorActions(Predicate {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(attachBankCardCvv.windowToken, 0)
            true
        })
            .subscribe()
            .addTo(createDisposable)
    }

    override fun onStart() {
        super.onStart()
        // Number and expiry are read as digits only, so the spaces and slash added by format never
        // reach validation or the SDK.
        val getNumber = { digits(attachBankCardNumber.text.toString()) }
        val getExpiration = { digits(attachBankCardExpiration.text.toString()) }
        val getCvv = { attachBankCardCvv.text.toString() }
        val getName = { attachBankCardName.text.toString() }

        val numberValidation = ValidationData(
            attachBankCardNumber, getNumber, { CPCard.isValidNumber(it) },
            R.string.please_enter_16_digits
        )
        val expirationValidation = ValidationData(
            attachBankCardExpiration, getExpiration,
            {
                val validExpDate = CPCard.isValidExpDate(it)
                // Expiry must be exactly four digits as MMYY with a month of 01 to 12; "1325"
                // fails because 13 is out of range.
                if (!validExpDate || it.length != 4) false
                else it.substring(0, 2).toInt() in 1..12
            },
            R.string.please_enter_date
        )
        val cvvValidation = ValidationData(
            attachBankCardCvv, getCvv,
            { it.length in 3..4 }, R.string.please_enter_3_or_4_digits
        )
        val nameValidation =
            ValidationData(attachBankCardName, getName, { it.isNotEmpty() }, R.string.please_enter_a_name)

        val validationDatas = listOf(numberValidation, expirationValidation, cvvValidation, nameValidation)
        validationDatas.forEach { data ->
            val field = data.field
            // While typing, errors are only cleared once a field becomes valid; they are set only
            // on submit.
            startDisposable += field.textChanges()
                .subscribe {
                    if (data.valid(data.value())) field.error = null
                }
        }

        attachBankCardButton
            .loggedClicks()
            .flatMapSingle {
                val number = getNumber()
                val expiration = getExpiration()
                val cvv = getCvv()
                val name = getName()

                var errors = false
                // Checks every field rather than stopping at the first failure, so all invalid
                // fields show their error at once.
                validationDatas.forEach {
                    if (!it.valid(it.value())) {
                        it.field.error = getString(it.message)
                        errors = true
                    }
                }
                if (!errors) {
                    // Takes the value after "publicId=" up to the next "&" or the end of the
                    // payment page URI.
                    val publicId = Regex("publicId=([^&]+)").find(paymentPageUri)!!.groupValues[1]
                    // Any exception while building the card or its cryptogram is shown as a card
                    // number error.
                    try {
                        val cpCard = CPCard(number, expiration, cvv)
                        val cryptogram = cpCard.cardCryptogram(publicId)
                        progress(backendService.addBankCard(CardBody(name, cryptogram)), this)
                    } catch (e: Exception) {
                        numberValidation.field.error = getString(numberValidation.message)
                        // Single.never emits nothing, so a rejected click produces no result and
                        // the button stream keeps waiting for the next click.
                        Single.never<Result<CardResponse>>()
                    }
                } else Single.never<Result<CardResponse>>()
            }
            .subscribe {
                Log.e("asdf", "AttachBankCardActivity.addBankCard " + it)
                when (it) {
                    is Result.Success -> {
                        val redirect3DS = it.response.redirect3DS
                        // A missing or empty acsUrl means no 3-D Secure step: a toast reports the
                        // card as already added and the screen closes. Otherwise the bank page
                        // opens in MyFragment with acsUrl, md and paReq.
                        if (redirect3DS?.acsUrl.isNullOrEmpty())
                            Toast.makeText(this, R.string.card_already_added, Toast.LENGTH_SHORT).show()
                            .run { finish() }
                        else
                            MyFragment
                                .newInstance(redirect3DS?.acsUrl!!, redirect3DS?.md!!, redirect3DS?.paReq!!)
                                .show(fragmentManager, TAG_3DS)
                    }
                    is Result.Error -> toast(it)
                }
            }
            .addTo(startDisposable)
    }

    /**
     * Keeps only digit characters, e.g. "12/25" becomes "1225".
     */
    private fun digits(string: String) =
        string
            .filter { it.isDigit() }
            .toString()

    override fun onAuthorizationCompleted(md: String, paRes: String) {
        // The 3-D Secure result goes to the backend as md plus paRes; success closes the screen,
        // while an error shows a toast and leaves it open for another try.
        progress(backendService.post3Ds(Post3DsBody(md, paRes)), this)
            .subscribe { it ->
                Log.e("asdf", "AttachBankCardActivity.onAuthorizationCompleted " + it)
                when (it) {
                    is Result.Success<*> -> finish()
                    is Result.Error<*> -> toast(it)
                }
            }
            .addTo(createDisposable)
    }

    override fun onAuthorizationFailed(error: String?) {
        // The failure reason is only logged; the user sees a generic error and stays on the form.
        ApplicationDebugLogger.logLine("3DS authorization failed: $error")
        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the SDK's 3-D Secure dialog with a touch tweak for the WebView's input fields.
     */
    class MyFragment : ThreeDsDialogFragment() {
        companion object {
            fun newInstance(acsUrl: String, md: String, paReq: String): MyFragment {
                val rv = MyFragment()
                // Copies the arguments built by the SDK's own newInstance, so the parent dialog
                // reads acsUrl, md and paReq as it normally would.
                rv.arguments = ThreeDsDialogFragment.newInstance(acsUrl, md, paReq).arguments
                return rv
            }
        }


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The !! assumes the parent always returns a view, since the WebView is looked up
            // inside it.
            val d = super.onCreateView(inflater, container, savedInstanceState)!!
            d.setFitsSystemWindows(true)

            val webView = d.findViewById<WebView>(R.id.web_view_three_ds)
            // Touching an input field scrolls the page down in steps
            webView.setOnTouchListener { _, _ ->
                val hitTestResult = webView.hitTestResult
                if (hitTestResult.type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                    // Three delayed page-downs at 500, 1000 and 1500 ms after a touch on an input
                    // field.
                    Handler().postDelayed({ webView.pageDown(true) }, 500)
                    Handler().postDelayed({ webView.pageDown(true) }, 1000)
                    Handler().postDelayed({ webView.pageDown(true) }, 1500)
                }
                // Returning false leaves the touch unconsumed, so the WebView still handles it
                // normally.
                false
            }

            return d
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override fun finish() {
        // While isAdded is false, the cancel result code is set before closing, so the caller sees
        // it in its activity result.
        if (!isAdded) {
            setResult(Constants.RESULT_ATTACH_BANK_CARD_CANCEL_CODE)
            super.finish()
        } else {
            isAdded = true
            super.finish()
        }
    }

    private var isAdded = false

    companion object {
        private const val KEY_PAYMENT_PAGE_URI: String = "paymentPageUri"
        private const val TAG_3DS: String = "3ds"

        /**
         * Starts the screen for a result and returns true only when the cpApi config flag is on
         * and the URI contains "cloudpayments" case-sensitively; otherwise it starts nothing and
         * returns false.
         */
        fun nativeLaunched(activity: Activity, paymentPageUri: String): Boolean {
            if (Injector.getInstance().provideConfigComponent().configRepository.cpApi &&
                paymentPageUri.contains("cloudpayments", false)
            ) {
                activity.startActivityForResult(newIntent(paymentPageUri), Constants.REQUEST_ATTACH_BANK_CARD_CODE)
                return true
            }
            return false
        }

        private fun newIntent(paymentPageUri: String) =
            Intent(LanvaVexApplication.instance, AttachBankCardActivity::class.java)
                .apply {
                    putExtra(KEY_PAYMENT_PAGE_URI, paymentPageUri)
                }
    }
}
