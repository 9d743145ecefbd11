/*
 * Shows a full-screen dialog listing per-minute rates and rate packs and forwards the user's pick
 * to the host activity. A presenter provided by the session component loads the rates into
 * showRates and allows or blocks picking through enableRatesSelection; the admission-act switch
 * reports each toggle back to it. Picking a per-minute rate reports an empty id at once. Picking a
 * pack first asks for confirmation, then either buys a ticket through the presenter or reports the
 * pack id, depending on a resource flag. The host must implement InteractionListener and
 * OnBuyTicketListener, and the fragment must be built with newInstance so its arguments exist.
 */
package online.lanvavex.app.RateSelector

import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.Type
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.Analytics
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.DataModels.PerMinuteRateData
import online.lanvavex.app.DataModels.RateData
import online.lanvavex.app.DataModels.RatePackData
import online.lanvavex.app.ExistingDamage.ExistingDamageChild
import online.lanvavex.app.R
import online.lanvavex.app.ShowUrlService
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.presentation.activity.CarReportDialogFragment
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.di.SessionComponent
import online.lanvavex.app.presentation.presenter.RateSelectPresenter
import online.lanvavex.app.presentation.presenter.RateSelectView
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.widgets.DialogAndroidAlert

class RateSelectDialogFragment : LanvaVexMvpAppCompatDialogFragment(), RateSelectView, ExistingDamageChild {
    /**
     * String resource used as this fragment's title.
     */
    override val title: Int
        get() = R.string.rate_selection

    @InjectPresenter
    @JvmField
    var rateSelectPresenter: RateSelectPresenter? = null
    /**
     * Throws if the session component has no presenter to give.
     */
    @ProvidePresenter
    fun provideRateSelectPresenter(): RateSelectPresenter {
        val sessionComponent: SessionComponent = Injector.getInstance().provideSessionComponent()
        return sessionComponent.rateSelectPresenter!!
    }
    /**
     * Optional receiver for closing the rate dialog and for confirming the end of a booking.
     */
    var delegate: RateSelectCallback? = null

    val rates: MutableList<RateData> = arrayListOf()
    private lateinit var listRates : ListView
    private lateinit var ratesAdapter: RatesAdapter

    private lateinit var listener: InteractionListener
    private lateinit var buyTicketListner: OnBuyTicketListener
    private lateinit var admissionActSwitch : SwitchCompat

    /**
     * Set from the arguments in onCreate; when true, the 20dp side padding of the new dialog style
     * is skipped.
     */
    private var nested = false

    /**
     * Read only in onCreateView, so hideTitle must be called before the view is created.
     */
    private var titleHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the fragment was made without arguments, so instances must come from
        // newInstance.
        nested = arguments!!.getBoolean(KEY_NESTED)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rate_select_dialog, container, false)

        // Adds 20dp padding on the left and right only for a top-level dialog with the
        // new_rate_dialog flag on; top and bottom padding stay as inflated.
        if (!nested && resources.getBoolean(R.bool.new_rate_dialog)) {
            val context = requireContext()

            val horizontalPadding = KotlinUtils.dpToPx(context, 20)
            view.setPadding(horizontalPadding, view.paddingTop, horizontalPadding, view.paddingBottom)
        }

        if (titleHidden) {
            view.findViewById<LinearLayout>(R.id.selectRateTitleLayout).visibility = View.GONE
            view.findViewById<View>(R.id.selectRatePadding).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.videoText).visibility = if (resources.getBoolean(R.bool.isVideo)) View.VISIBLE else View.GONE

        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val dRoot = view.findViewById<LinearLayout>(R.id.mainDialogRate)
            var lparam = it.attributes

            // No dimming behind the window, since the blurred bitmap below serves as the backdrop.
            lparam.dimAmount = 0f
            it.attributes = lparam
            val rs = RenderScript.create(context)
            // A radius of 15 with repeat 1 runs the blur twice: one pass, then one more from the
            // loop in blur.
            val bitmap = RSBlurProcessor(rs).blur(bitmapFromView(dRoot), 15f, 1)
            // Safe to release here because blur destroys its own allocation and script before
            // returning.
            rs.destroy()
            it.setBackgroundDrawable(BitmapDrawable(requireContext().resources, bitmap))
            dRoot.background = BitmapDrawable(requireContext().resources, bitmap)
        }

        // Needs the presenter injected by this point, because the adapter takes its branding.
        ratesAdapter = RatesAdapter(requireContext(), rates, rateSelectPresenter!!.branding)

        listRates = view.findViewById(R.id.listRates)
        listRates.adapter = ratesAdapter
        listRates.emptyView = view.findViewById(R.id.loadingListPlaceholder)

        admissionActSwitch = view.findViewById(R.id.admissionActSwitch)
        // Setting isChecked in enableRatesSelection also fires this listener whenever the checked
        // state changes.
        admissionActSwitch.setOnCheckedChangeListener { buttonView, isChecked -> rateSelectPresenter!!.onActSignChange(isChecked) }

        val titleTimerInspect = view.findViewById<TextView>(R.id.timerInspect)
        titleTimerInspect.visibility = View.VISIBLE
        (requireActivity() as MapActivity).subject.subscribe({if (this.view!=null) {
            if (it.type == 0) {
                titleTimerInspect.text = it.timer
            } else {
                titleTimerInspect.visibility = View.GONE
            }
        }}).addTo(viewCreatedDisposable)
        // With is_any_time on, the button just closes. Otherwise it becomes a finish-booking
        // button that asks for confirmation, then calls onFinisBook before closing.
        if (resources.getBoolean(R.bool.is_any_time)) {
            val buttonCancel = view.findViewById<Button>(R.id.buttonCancel)
            buttonCancel.setText(R.string.cancel)
            buttonCancel.setOnClickListener { dismiss() }
        } else {
            val buttonCancel = view.findViewById<Button>(R.id.buttonCancel)
            buttonCancel.setText(R.string.finish_book)
            buttonCancel.setOnClickListener {
                DialogAndroidAlert.getDialogAlertAndroid(getString(R.string.cancel_reservation), getString(R.string.dialog_ok), getString(R.string.cancel), object : DialogAndroidAlert.DelegateDialogAndroid {
                    override fun onSuccess() {
                        delegate?.onFinisBook()
                        dismiss()
                    }
                    override fun onCancel() {

                    }
                }, null, buttonCancel.resources.getBoolean(R.bool.useColoredNegativeButton)).show(requireActivity().supportFragmentManager, CANCEL_DIALOG_TAG)
            }
        }

        view.findViewById<TextView>(R.id.textAdmissionAct).setOnClickListener {
            // Opens the admission act page on the server.
            ShowUrlService.showUrl(
                    activity!!,
                    Constants.getServerUrl() + "/profile/act"
            )
        }

        return view
    }

    /**
     * Runs only when the dialog is cancelled (back press or touch outside), not on dismiss(), so
     * closing through the buttons does not call onCLoseRate.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        delegate?.onCLoseRate()
    }

    fun hideTitle() {
        titleHidden = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The no-title feature has to be requested before the window gets its content, so it
            // is set right after the dialog is created.
            this.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The check uses the attached context but the cast uses activity; either interface missing
        // from the host throws at once.
        if (context is InteractionListener) {
            listener = activity as InteractionListener
        } else {
            throw RuntimeException("Parent activity must implement InteractionListener")
        }
        if (context is OnBuyTicketListener) {
            buyTicketListner = activity as OnBuyTicketListener
        } else {
            throw RuntimeException("Parent activity must implement OnBuyTicketListener")
        }
    }

    override fun onStart() {
        super.onStart()

        // Sizes the window to fill the screen on every start; onCreateView does the same only when
        // a dialog already exists at that point.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Passes the purchase to the host and closes this dialog.
     */
    override fun buyTicket() {
        buyTicketListner!!.buyTicket()
        dismiss()
    }

    override fun showRates(availableRates: AvailableRates) {
        rates.clear()
        // Per-minute rates come first, then packs. For example, 2 per-minute rates and 3 packs put
        // the packs at positions 2 to 4.
        ratesAdapter._Rates.addAll(availableRates.mPerMinuteRates)
        ratesAdapter._Rates.addAll(availableRates.mRatePacks)
        ratesAdapter.notifyDataSetChanged()
    }

    override fun showBuyTicketMessage(message: String?) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * When enabled, the list is fully opaque and a click acts on the rate. When disabled, it is
     * half-transparent and a click only shows a toast asking to sign the act.
     */
    override fun enableRatesSelection(enable: Boolean) {
        admissionActSwitch.isChecked = enable
        if (enable) {
            listRates.alpha = 1f
            listRates.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val rate = rates[position]
                Analytics.event(Analytics.AnalyticsEvent.ride_rate_choise, rate.name, 0)
                // The rate's runtime class decides the flow: a per-minute rate is chosen at once
                // with an empty id, while a pack needs confirmation first.
                if (PerMinuteRateData::class.java.isAssignableFrom(rate.javaClass)) {
                    listener!!.onRateSelected("")
                    if (analyticAggregator!=null) {
                        val bundle = Bundle()
                        bundle.putString("rate", "perMinute")
                        analyticAggregator.logEvent("select_content", bundle)
                    }
                } else if (RatePackData::class.java.isAssignableFrom(rate.javaClass)) {
                    DialogAndroidAlert.getDialogAlertAndroid(
                            Html.fromHtml(getString(R.string.rate_pack_buy_confirmation).replace("{ratePackName}", rate.name, false)),
                            getString(R.string.yes), getString(R.string.no),
                            object : DialogAndroidAlert.DelegateDialogAndroid {
                                override fun onSuccess() {
                                    // With is_any_time on, the presenter buys a ticket for the
                                    // pack. Otherwise the pack id goes to the host as the selected
                                    // rate.
                                    if (resources.getBoolean(R.bool.is_any_time))
                                        rateSelectPresenter?.buyTicket(rate.id)
                                    else {
                                        listener!!.onRateSelected(rate.id)
                                        if (analyticAggregator!=null) {
                                            val bundle = Bundle()
                                            bundle.putString("rate", "subscription")
                                            bundle.putString("rateId", rate.id)
                                            analyticAggregator.logEvent("select_content", bundle)
                                        }
                                    }
                                }

                                override fun onCancel() {}
                            },
                            if (resources.getBoolean(R.bool.rateStartDialogShowTitle)) getString(R.string.app_name) else null
                    ).show(requireFragmentManager(), "CUSTOM DIALOG")
                }
            }
        } else {
            listRates.alpha = 0.5f
            listRates.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                Toast.makeText(activity, R.string.need_act_signing_message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRatesLoadingError() {
        // A null id tells the host that no rate could be loaded, and the dialog then closes.
        listener!!.onRateSelected(null)
        dismiss()
    }

    override fun onDestroyView() {
        // clear() rather than dispose(), so the same container can take new subscriptions if the
        // view is created again.
        viewCreatedDisposable.clear()

        super.onDestroyView()
    }

    /**
     * When this fragment sits inside another DialogFragment, closing it also closes that parent.
     */
    override fun dismiss() {
        super.dismiss()

        (parentFragment as? DialogFragment)?.dismiss()
    }

    interface InteractionListener {
        fun onRateSelected(rateId: String?)
    }

    interface OnBuyTicketListener {
        fun buyTicket()
    }

    interface RateSelectCallback {
        fun onCLoseRate()
        fun onFinisBook()
    }

    /**
     * Resolved from the application component on first use.
     */
    internal val analyticAggregator : AnalyticAggregator by lazy {Injector.getInstance().provideApplicationComponent().analyticAggregator}

    /**
     * Holds subscriptions made in onCreateView; it is emptied in onDestroyView.
     */
    private val viewCreatedDisposable = CompositeDisposable()

    companion object {
        const val TAG = "RateSelectDialogFragmentTag"

        private const val KEY_NESTED = "nested"

        private const val CANCEL_DIALOG_TAG = "cancelConfirmation"
        // Stores the nested flag in the arguments so onCreate can read it back.
        @JvmStatic
        fun newInstance(nested: Boolean): RateSelectDialogFragment {
            return RateSelectDialogFragment().apply {
                arguments = Bundle().apply { putBoolean(KEY_NESTED, nested) }
            }
        }

        // Returns a 1000×1000 ARGB_8888 bitmap, which is mutable, so blur can write into it.
        private fun bitmapFromView(view: View): Bitmap {
            // Fixed-size translucent dark bitmap used as the blurred dialog background
            val returnedBitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)
            // Black at alpha 70 out of 255.
            returnedBitmap.eraseColor(Color.argb(70,0,0,0))
            view.layout(0, 0, 0, 0)
            return returnedBitmap
        }
    }

    class RSBlurProcessor (private val rs : RenderScript) {
        companion object {
            /**
             * RenderScript's blur intrinsic needs API 17 or higher.
             */
            private val IS_BLUR_SUPPORTED: Boolean
                get() = Build.VERSION.SDK_INT >= 17
        }

        @TargetApi(17)
        fun blur(bmp: Bitmap, radius: Float, repeat: Int) = if (IS_BLUR_SUPPORTED) {
            val width = bmp.width
            val height = bmp.height

            val elementType = Element.RGBA_8888(rs)
            // A single allocation serves as both input and output, so the blur is applied in place
            val input = Allocation.createTyped(rs, Type.Builder(rs, elementType).setX(width).setY(height).setMipmaps(false).create())

            val processor = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply { setRadius(radius) }

            // The ARGB_8888 bitmap matches the RGBA_8888 element, which copyFrom requires.
            input.copyFrom(bmp)

            with (processor) {
                setInput(input)
                forEach(input)

                (0 until repeat).forEach {
                    forEach(input)
                }
            }

            // Writes the blurred pixels back into the caller's bitmap.
            input.copyTo(bmp)

            // Frees the allocation and script made here; the RenderScript context is left to the
            // caller.
            input.destroy()
            processor.destroy()

            bmp
        } else null
    }
}
