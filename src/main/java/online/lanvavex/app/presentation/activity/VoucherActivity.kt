/*
 * Drives the voucher activation screen as the view side of an MVP pair. Input typed into the
 * masked field goes to the presenter as a dash-free value on every change. Activation is triggered
 * by the keyboard Done action or by either activate button. The presenter then calls back into the
 * display methods here, for loading, result, error and logging. The one progress dialog is created
 * once and reused across those callbacks.
 */
package online.lanvavex.app.presentation.activity

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.textfield.TextInputLayout
import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.yandex.metrica.YandexMetrica
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge
import online.lanvavex.app.DataModels.VoucherActivationResult
import online.lanvavex.app.R
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.di.SessionComponent
import online.lanvavex.app.presentation.presenter.VoucherPresenter
import online.lanvavex.app.presentation.view.VoucherView
import online.lanvavex.app.utils.loggedClicks
import online.lanvavex.app.widgets.DialogAndroidAlert
import online.lanvavex.app.widgets.RoundedProgressDialog

class VoucherActivity : BaseLanvavexMvpActivity(), VoucherView {

    /**
     * Null until the first showLoading(true), then kept and reused for every later show and
     * dismiss.
     */
    private var loadingDialog: RoundedProgressDialog? = null

    @InjectPresenter
    lateinit var voucherPresenter: VoucherPresenter

    /**
     * Lazy, so the application component is only looked up when the first activate click logs an
     * analytics event.
     */
    private val analyticsAggregator: AnalyticAggregator by lazy { Injector.getInstance().provideApplicationComponent().getAnalyticAggregator() }

    @ProvidePresenter
    fun provideVoucherPresenter(): VoucherPresenter {
        // The presenter comes from the session component; the !! throws a NullPointerException if
        // that component returns no presenter.
        val sessionComponent: SessionComponent = Injector.getInstance().provideSessionComponent()
        return sessionComponent.getVoucherPresenter()!!
    }

    override fun getStartReceiver(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When shouldAbort() is true, setup stops before the layout is set, so none of the view
        // lookups below run.
        if (shouldAbort()) return
        setContentView(R.layout.activity_voucher)
        // устанавливаем содержимое тулбара
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Safe to force-unwrap here because setSupportActionBar was called with the toolbar just
        // above.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val listenerValue = object : MaskedTextChangedListener.ValueListener {
            override fun onTextChanged(maskFilled: Boolean, extractedValue: String) {
                // The validation error is cleared only once the mask is completely filled, so a
                // partial code keeps the message set by showInvalidVoucherInputError.
                if(findViewById<TextInputLayout>(R.id.voucherInputLayout).isErrorEnabled && maskFilled){
                    findViewById<TextInputLayout>(R.id.voucherInputLayout).isErrorEnabled = false
                    findViewById<TextInputLayout>(R.id.voucherInputLayout).error = null
                }
                // The extracted value omits the mask's literal dashes. For example, a field
                // showing 123-456-789 sends 123456789.
                voucherPresenter.onVoucherValueChanged(extractedValue)
            }            
        }

        // The same listener must be registered below both as the text watcher and as the focus
        // listener, and it also supplies the hint.
        val listener =  MaskedTextChangedListener("[000]-[000]-[000]", true, 
                                                  findViewById<AppCompatEditText>(R.id.voucherEditText), null, listenerValue)
        findViewById<AppCompatEditText>(R.id.voucherEditText)
            .addTextChangedListener(listener)

        findViewById<AppCompatEditText>(R.id.voucherEditText)
                .onFocusChangeListener = listener
    
        findViewById<AppCompatEditText>(R.id.voucherEditText)
                .setHint(listener.placeholder())
                                                  
        findViewById<AppCompatEditText>(R.id.voucherEditText)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Only the Done action starts activation, and returning true consumes it. Any
                    // other action returns false and keeps its default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        voucherPresenter.onActivateVoucherClick()
                        return true
                    }
                    return false
                }
            })

        // Both buttons feed one merged click stream, so either one activates and logs the same
        // analytics event. The subscription is tied to createDisposable.
        listOf(findViewById<TextView>(R.id.activateVoucherButton),
               findViewById<Button>(R.id.activateVoucherButtonBottom))
                .map { it.loggedClicks() }
                .merge()
                .subscribe(object : Consumer<Unit> {
                        override fun accept(t: Unit?) {
                            voucherPresenter.onActivateVoucherClick()
                            val bundle = Bundle()
                            bundle.putString("action","active_voucher")
                            analyticsAggregator.logEvent("select_content",bundle)
                        }
                }).addTo(createDisposable)

        // Called after all listeners are attached, so text set through fillVoucherValue passes
        // through the mask listener and reaches onVoucherValueChanged.
        voucherPresenter.onAttach()

        // When this flag is true, the top button is hidden and the bottom one shown. Otherwise the
        // layout's own visibility is left unchanged.
        if (resources.getBoolean(R.bool.voucherBottomButton)) {
            findViewById<TextView>(R.id.activateVoucherButton).visibility = View.GONE
            findViewById<Button>(R.id.activateVoucherButtonBottom).visibility = View.VISIBLE
        }
    }

    override fun fillVoucherValue(voucherCode: String) {
        findViewById<AppCompatEditText>(R.id.voucherEditText).setText(voucherCode)
    }

    override fun showResult(voucherActivationresult: VoucherActivationResult) {
        // Clearing the field also fires the mask listener, which sends an empty value to the
        // presenter before the dialog appears.
        findViewById<AppCompatEditText>(R.id.voucherEditText).setText("")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.voucher_activated_dialog_title)
        // The enrolled bonus amount is substituted into the localized message format.
        builder.setMessage(java.lang.String.format(getString(R.string.voucher_activated_dialog_message), voucherActivationresult.mEnrollBonuses))
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    override fun showError(message: String?) {
        // A null or empty message falls back to the generic unexpected-error text.
        val textMessage = if (message.isNullOrEmpty()) {
            getString(R.string.voucher_unexpected_error_message)
        } else {
            message
        }

        DialogAndroidAlert.getDialogAlertAndroid(
                textMessage,
                null,
                getString(R.string.close),
                null,
                getString(R.string.voucher_error_dialog_title)
        ).show(supportFragmentManager, "errorDialog")
    }

    override fun showInvalidVoucherInputError() {
        findViewById<TextInputLayout>(R.id.voucherInputLayout).isErrorEnabled = true
        findViewById<TextInputLayout>(R.id.voucherInputLayout)
            .error = getString(R.string.voucher_code_validation_error)
    }

    override fun showLoading(loading: Boolean) {
        if (loading) {
            // Repeated true calls reuse the single dialog and show it only if it is hidden. A
            // false call with no dialog yet does nothing.
            if (loadingDialog == null) {
                loadingDialog = RoundedProgressDialog(this)
            }
            if (!loadingDialog!!.isShowing) {
                loadingDialog!!.setMessage(getString(R.string.processing_request))
                loadingDialog!!.setCancelable(false)
                loadingDialog!!.show()
            }
        } else {
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
    }

    override fun logActivite() {
        // Each analytics service is only called when its key resource is non-empty, so either
        // report can be skipped on its own.
        if (getString(R.string.yandex_metrics_key).isNotEmpty()) {
            YandexMetrica.reportEvent("Activate Code")
        }
        if (getString(R.string.facebook_app_id).isNotEmpty()) {
            var logger = AppEventsLogger.newLogger(this)
            logger.logEvent("Activate Code")
        }
    }
}
