/*
 * Builds the vehicle card panel. It inflates one of two layouts, chosen by the is_any_time
 * resource flag, and shows rows, buttons and timers for one vehicle according to the order the
 * session user holds on it. A host first wires the RestApi, session repository, user data and the
 * action callbacks through setters, then calls setState with a CarCardModel. setState stores the
 * model, sets up the drive and park blocks, fetches the car's rates and passes them to fillPanel.
 * fillPanel looks up the Panel that behavior.json defines for the order stage and vehicle type,
 * walks its rows, turns on the matching views and routes taps to the callbacks. Because
 * carCardModel is lateinit, setState has to run before any technician tap and, in the anytime
 * layout, before setUserData.
 */
package online.lanvavex.app.widgets.CarCard

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.AvailableRates
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.NextApp
import online.lanvavex.app.R
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.data.net.BackendServiceKt
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.widgets.LicencePlate
import online.lanvavex.app.widgets.LicencePlateBy
import online.lanvavex.app.widgets.LicencePlateCz
import online.lanvavex.app.widgets.LicencePlateEmpty
import online.lanvavex.app.widgets.LicencePlateGe
import online.lanvavex.app.widgets.LicencePlateKz
import online.lanvavex.app.widgets.LicencePlateLv
import online.lanvavex.app.widgets.LicencePlateRus
import online.lanvavex.app.widgets.LicencePlateSimple
import online.lanvavex.app.widgets.LicencePlateUa
import online.lanvavex.app.widgets.LicensePlateScooter
import online.lanvavex.app.widgets.RoundedProgressDialog

import org.json.JSONObject

class CarCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Tag for the error-level log lines that print the selected panel config and the title of each
     * functional button tap.
     */
    private val TAG = "NEW_CAR_CARD"
    /**
     * Assigned only in setState. Every technician click listener, setUserData in the anytime
     * layout and both rate fetches read it, so any of them used before the first setState throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var carCardModel: CarCardModel
    /**
     * Set only through setUserData and separate from the user data that fillPanel and setState
     * read from the session component. It feeds the reserve subtitle check, the anytime inspect
     * cost, the drive chronometer and the change-rate button state.
     */
    private var userData: UserData? = null
    /**
     * Used only as the second fallback for free booking seconds in getFreeBookMinutes, after the
     * user's own value.
     */
    internal var brandingInfo: BrandingInfo? = null
    /**
     * Parsed once in init from the behavior.json asset; fillPanel asks it for the Panel of each
     * order stage and vehicle type.
     */
    private lateinit var cardCarConfig: CarCardConfig

    /**
     * The action callbacks below are supplied by the host through the set... methods. Each call
     * site uses ?.invoke, so a tap on a button whose callback was never set does nothing.
     * onReservePressed receives the rate id selected in ratesAdapter, or null when no adapter has
     * been built yet.
     */
    internal var onReservePressed: ((String?) -> Unit)? = null
    internal var onGetDirectionPressed: (() -> Unit)? = null
    private var onLockUnlockPressed: (() -> Unit)? = null
    internal var onUnlockPressed: (() -> Unit)? = null
    private var onLockPressed: (() -> Unit)? = null
    internal var onFinishPressed: (() -> Unit)? = null
    internal var onCancelBookPressed: (() -> Unit)? = null
    internal var onBeepHornPressed: (() -> Unit)? = null
    private var onRefuelPressed: (() -> Unit)? = null
    internal var onActClicked: (() -> Unit)? = null
    /**
     * Passed to each new RatesAdapter; its two String? arguments are filled in by the adapter.
     */
    private var onTariffInfoClicked: ((String?, String?) -> Unit)? = null
    /**
     * Called with 450 after the anytime rates row and with 290 after the anytime current-rate row,
     * so that the host can resize the panel for that row.
     */
    private var onChangePeekHeight: ((Int) -> Unit)? = null
    /**
     * Invoked once at the end of fillPanel, and only in the anytime layout, after every row of the
     * panel has been applied.
     */
    private var onFinishSetState: (() -> Unit)? = null
    internal var onWarmUpClicked: (() -> Unit)? = null
    private var onChangeTariffPressed: (() -> Unit)? = null
    /**
     * Receives the car id when the show-rates link is tapped.
     */
    internal var onTariffPressed: ((String) -> Unit)? = null
    internal var onScanQrCodePressed: (() -> Unit)? = null
    internal var onTellAboutProblemPressed: (() -> Unit)? = null

    /**
     * Rebuilt each time fillPanel reaches a visible RATES row, so a previous adapter's selection
     * is dropped. The reserve buttons ask it for getRateId at tap time.
     */
    internal var ratesAdapter: RatesAdapter? = null

    /**
     * Created lazily by showLoadingDialog on first use and then reused for every later show and
     * hide.
     */
    private var mLoadingDialog: RoundedProgressDialog? = null
    /**
     * Null until setRestApi is called. Every use is a safe call, so without it no technician
     * command and no rate fetch is sent.
     */
    private var restApi: RestApi? = null
    private var sessionRepository: SessionRepository? = null
    /**
     * Holds the generated id of the licence plate view most recently added to rootCardView; -1
     * means none has been added yet. The BRIEF row uses it to remove the old plate before adding a
     * new one, so refills do not stack plates.
     */
    private var licensePlateViewId = -1

    /**
     * Initialised only when the anytime layout is inflated. fillPanel touches it only under the
     * same flag, so the other layout never reads it.
     */
    private lateinit var snapOnScrollListener: SnapOnScrollListener
    /**
     * Guards startCountDownTimer so repeated setState calls in the drive stage do not start a
     * second countdown. It is set to true when the timer starts and is reset only in
     * stopDriveTimer.
     */
    internal var isRunning = false
    /**
     * The running drive countdown, or null. onFinish and stopDriveTimer clear it.
     */
    internal var timer: CountDownTimer? = null

    /**
     * Overwritten by mapAvailableRatesToRateModel with the BookRate of each per-minute rate in
     * turn, so after a mapping it holds the last one's value as text.
     */
    private var bookRate: String? = null

    /**
     * Optional external button supplied by setSquareButton. When it is set, setFunctionalButton
     * and the RESERVE_BUTTON row write to it instead of the TwoLineButton functionalButton inside
     * this view.
     */
    private var functionalSquareButton: Button? = null

    /**
     * Inflates the layout into this view and wires the technician buttons once. Their listeners
     * read carCardModel only when tapped, so they always act on the model of the latest setState.
     */
    init {
        val root: View
        // The anytime layout has a horizontal rates RecyclerView. The PagerSnapHelper makes it
        // settle on one rate card at a time, and the SnapOnScrollListener built around the same
        // helper later reports the snapped position to the rates adapter.
        if (resources.getBoolean(R.bool.is_any_time)) {
            root = View.inflate(context, R.layout.anytime_car_card_new_1, this)
            val snapHelper: PagerSnapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(findViewById(R.id.ratesBlock))
            snapOnScrollListener = SnapOnScrollListener(snapHelper)
            findViewById<RecyclerView>(R.id.ratesBlock).addOnScrollListener(snapOnScrollListener)
        } else {
            root = View.inflate(context, R.layout.car_card_new_1, this)
        }

        // Reading the asset here runs synchronously during construction. If behavior.json is
        // missing, AssetManager.open throws and the view cannot be created.
        cardCarConfig = readConfig("behavior.json")
        // Safe call because the corporate label may be absent from the inflated layout; the text
        // comes from TranslationTable, not from the XML.
        root.findViewById<TextView>(R.id.corporateTextView)?.text =
            TranslationTable.getString(R.string.corporate)

        // One callback shared by every technician command. Both outcomes hide the loading dialog
        // first. On success it shows response.userMessage from the JSON body as a long toast; for
        // example {"response":{"userMessage":"Done"}} shows "Done".
        val adminSetCarAvailabilityStatusCallback =
            object : RestApi.ResponseCallback<String> {
                override fun onSuccess(data: String?) {
                    showLoadingDialog(false)
                    // A body that is not JSON, lacks the response object or has a non-string
                    // userMessage throws here. The empty catch swallows it, so the only visible
                    // effect is the dialog closing.
                    try {
                        Toast.makeText(
                            context,
                            (JSONObject(data).opt("response") as JSONObject).opt("userMessage") as String,
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (err: Exception) {
                    }
                }

                // On failure the server message is shown as it is; a null message gives an empty
                // toast.
                override fun onDataNotAvailable(errorCode: Int, message: String?) {
                    showLoadingDialog(false)
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        // Each technician button follows the same pattern: show the blocking dialog, then send one
        // admin command for carCardModel.id through the shared callback, which closes the dialog
        // when the answer arrives.
        root.findViewById<ImageButton>(R.id.technicianMakeCarAvailable).setOnClickListener {
            showLoadingDialog(true)
            // The boolean selects the direction: true here marks the car available, and false on
            // the next button marks it unavailable.
            restApi?.adminSetCarAvailable(
                carCardModel.id,
                true,
                adminSetCarAvailabilityStatusCallback
            )
        }
        root.findViewById<ImageButton>(R.id.technicianMakeCarUnavailable).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminSetCarAvailable(
                carCardModel.id,
                false,
                adminSetCarAvailabilityStatusCallback
            )
        }
        // The remaining buttons (lock, unlock, block, unblock, switch to drive or park, finish
        // order, beep, unlock battery) take only the car id and reuse the same callback.
        root.findViewById<ImageButton>(R.id.technicianLock).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminLock(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianUnlock).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminUnlock(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianBlock).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminBlock(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianUnblock).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminUnblock(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianSwitchToDrive).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminSwitchToDrive(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianSwitchToPark).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminSwitchToPark(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianFinishOrder).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminFinishOrder(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        root.findViewById<ImageButton>(R.id.technicianBeep).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminBeep(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
        // The unlock-battery button is shown only for scooters; fillPanel sets its visibility from
        // the vehicle type.
        root.findViewById<ImageButton>(R.id.technicianUnlockBattery).setOnClickListener {
            showLoadingDialog(true)
            restApi?.adminUnlockBattery(carCardModel.id, adminSetCarAvailabilityStatusCallback)
        }
    }

    /**
     * Shows or hides one shared, non-cancelable progress dialog. Calling it with true while the
     * dialog is already showing changes nothing, and calling it with false when no dialog exists
     * or it is hidden is a no-op.
     */
    fun showLoadingDialog(show: Boolean) {
        if (show) {
            Log.i("lanvavex", "Show loading")
            // The dialog is created on the first show and kept for later calls.
            if (mLoadingDialog == null) {
                mLoadingDialog = RoundedProgressDialog(context)
            }

            // Message and title are set only when the dialog is about to appear, so a second show
            // request cannot swap its text mid-display. setCancelable(false) keeps back presses
            // and outside taps from closing it while a request is pending.
            if (!(mLoadingDialog as RoundedProgressDialog).isShowing) {
                // With showPromoWhileProcessingOperation off, the dialog shows only the processing
                // text. With it on, the promo invite becomes the message and the processing text
                // becomes the title.
                if (!resources.getBoolean(R.bool.showPromoWhileProcessingOperation)) {
                    (mLoadingDialog as RoundedProgressDialog).setMessage(
                        TranslationTable.getString(R.string.processing_request)
                    )
                } else {
                    // Both spans cover the whole string, from 0 to its length, making the promo
                    // text bold and 1.1 times the normal size.
                    val text = TranslationTable.getString(R.string.invite_friend_by_promo)
                    val str = SpannableString(text)
                    str.setSpan(StyleSpan(Typeface.BOLD), 0, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    str.setSpan(
                        RelativeSizeSpan(1.1f), 0, str.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    (mLoadingDialog as RoundedProgressDialog).setMessage(str)
                    (mLoadingDialog as RoundedProgressDialog).setTitle(
                        TranslationTable.getString(R.string.processing_request)
                    )
                }
                (mLoadingDialog as RoundedProgressDialog).setCancelable(false)
                (mLoadingDialog as RoundedProgressDialog).show()
            }
        } else {
            // Dismisses only when the dialog exists and is showing; the instance is kept for the
            // next show.
            Log.i("lanvavex", "Hide loading")
            if (mLoadingDialog != null && mLoadingDialog!!.isShowing) {
                mLoadingDialog!!.dismiss()
            }
        }
    }

    /**
     * Reads the whole asset into memory, decodes it with the platform default charset and passes
     * the text to CarCardConfigParser.getInstance, returning that parser's config.
     */
    private fun readConfig(fileName: String): CarCardConfig {
        val `is` = context.assets.open(fileName)
        val buffer = `is`.readBytes()
        val json = String(buffer, Charset.defaultCharset())
        `is`.close()

        return CarCardConfigParser.getInstance(json).config
    }

    /**
     * Maps the four order states that have their own panel to OrderStage. Any other OrderState
     * falls to NO_ORDER, so the card is shown as if the user had no order on the car.
     */
    fun orderStateToOrderStage(state: OrderState): OrderStage =
        when (state) {
            OrderState.Book -> OrderStage.BOOK
            OrderState.Inspect -> OrderStage.INSPECT
            OrderState.Drive -> OrderStage.DRIVE
            OrderState.Park -> OrderStage.PARK
            else -> OrderStage.NO_ORDER
        }

    /**
     * Applies the behavior.json panel for the current order stage and vehicle type to the views.
     * It takes rates from setState's fetch, or an empty AvailableRates after a failed fetch. Rows
     * are applied in config order, and later rows can undo earlier ones: TELL_ABOUT_THE_PROBLEM
     * hides directionsBlock, so a DIRECTIONS row listed after it shows the block again.
     */
    fun fillPanel(carCardModel: CarCardModel, rates: AvailableRates) {
        // The order is looked up in the session repository's user data, not in the userData field
        // set by setUserData, so the two can differ.
        val userData: UserData? = Injector.getInstance().provideSessionComponent()
            .sessionRepository.userData
        val currentOrder = userData?.orders
            ?.filter { it.car?.id == carCardModel.id }
            ?.firstOrNull()

        // The first order whose car id equals this model's id decides the stage. A null user, a
        // null order list or no matching order gives NO_ORDER.
        val orderStage: OrderStage = if (currentOrder == null) {
            OrderStage.NO_ORDER
        } else {
            orderStateToOrderStage(currentOrder!!.state)
        }

        // Safe call because the button may be absent from the layout; it is visible only for
        // scooters.
        findViewById<ImageButton>(R.id.technicianUnlockBattery)?.visibility =
            if (carCardModel.vehicleType == VehicleType.SCOOTER) View.VISIBLE else View.GONE

        // A null panel means the config has nothing for this pair; then the method returns without
        // touching any view and without calling onFinishSetState.
        val currentConfig: Panel? =
            cardCarConfig.getPanelForStateAndVehicleType(orderStage, carCardModel.vehicleType)

        if (currentConfig != null) {
            Log.e(TAG, currentConfig.toString())

            // These five blocks are hidden before the rows run, so only rows of the current panel
            // make them visible again. directionsBlock, bookState, tellAboutProblemButton and the
            // technician panels are not reset here; clearView hides some of them.
            findViewById<TwoLineButton>(R.id.functionalButton)?.visibility = View.GONE
            findViewById<TwoLineButton>(R.id.scanQrButton)?.visibility = View.GONE
            findViewById<Button>(R.id.finishOrCancelButton)?.visibility = View.GONE
            findViewById<CurrentRateView>(R.id.currentOrderBlock)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.ratesBlock)?.visibility = View.GONE

            // Each Row carries an id, and RATES and RESERVE_BUTTON also read canBuy from it for
            // the adapter.
            currentConfig.rows.forEach { carCardRow: Row ->
                when (carCardRow.id) {
                    // Shows the rate list unless the anytime layout also has a CURRENT_RATE row in
                    // this panel. In that case the bookState or driveState blocks take its place
                    // and the list stays hidden.
                    CarCardRow.RATES -> {
                        if ((currentConfig.rows.find { it.id == CarCardRow.CURRENT_RATE } != null) &&
                            resources.getBoolean(R.bool.is_any_time)
                        ) {
                            findViewById<RecyclerView>(R.id.ratesBlock).visibility = View.GONE
                        } else {
                            findViewById<RecyclerView>(R.id.ratesBlock).visibility = View.VISIBLE
                            // A fresh adapter per fill, built for the vehicle type, with reserve
                            // and tariff-info taps routed to the host callbacks.
                            ratesAdapter = RatesAdapter(
                                carCardModel.vehicleType,
                                onReservePressed,
                                onTariffInfoClicked
                            )

                            // Only while driving does tapping a rate pack ask the host to change
                            // the tariff.
                            if (orderStage == OrderStage.DRIVE) {
                                ratesAdapter!!.onRatePackClick = {
                                    onChangeTariffPressed?.invoke()
                                }
                            }

                            findViewById<RecyclerView>(R.id.ratesBlock).adapter = ratesAdapter
                            // Points the snap listener at the new adapter; the listener itself was
                            // attached to the RecyclerView once in init.
                            if (resources.getBoolean(R.bool.is_any_time)) {
                                snapOnScrollListener.setOnSnapPositionChangeListener(ratesAdapter!!)
                            }
                            // With no order the list is filled when there are rate packs or the
                            // layout is anytime. A scooter with no packs hides the block. A
                            // non-scooter with no packs outside anytime keeps the block visible
                            // with an adapter that received no rates.
                            if (orderStage == OrderStage.NO_ORDER) {
                                if (rates.mRatePacks != null && rates.mRatePacks!!.isNotEmpty() ||
                                    resources.getBoolean(R.bool.is_any_time)
                                ) {
                                    // The per-minute rates come first and the rate packs after
                                    // them.
                                    val ratesList = mapAvailableRatesToRateModel(rates)

                                    // Marks the rate whose id is the car's currentRateId as
                                    // current. sortedBy on !isCurrent moves it to the front,
                                    // because false sorts before true, and the sort is stable: [A,
                                    // B current, C] becomes [B, A, C]. The Rate objects are
                                    // changed in place.
                                    val rates: List<RatesAdapter.Rate> = ratesList.map { rate: RatesAdapter.Rate ->
                                        rate.isCurrent = rate.id == carCardModel.currentRateId
                                        return@map rate
                                    }.sortedBy { !it.isCurrent }

                                    // The last argument is the seconds value from
                                    // getFreeBookMinutes, which reads the session user's data
                                    // first.
                                    ratesAdapter?.setAvailableRates(
                                        rates,
                                        carCardModel.currency,
                                        carCardModel.currencyKm,
                                        carCardModel.currencyMin,
                                        carCardRow.canBuy,
                                        getFreeBookMinutes(sessionRepository?.userData)
                                    )
                                } else if (carCardModel.vehicleType == VehicleType.SCOOTER) {
                                    findViewById<RecyclerView>(R.id.ratesBlock).visibility = View.GONE
                                }
                            } else {
                                // With an order the list is hidden only for a scooter whose pack
                                // list is non-null and empty, outside the anytime layout. Every
                                // other case fills it.
                                if (carCardModel.vehicleType != VehicleType.SCOOTER ||
                                    !(rates.mRatePacks != null && rates.mRatePacks!!.isEmpty()) ||
                                    resources.getBoolean(R.bool.is_any_time)
                                ) {
                                    val ratesList = mapAvailableRatesToRateModel(rates)
                                    // When the car ticket carries a ratePackId, that pack is
                                    // marked current; otherwise the car's currentRateId is. The
                                    // current rate then moves to the front as in the no-order
                                    // branch.
                                    val rates = ratesList.map { rate: RatesAdapter.Rate ->
                                        if (carCardModel.carTicket?.ratePackId == null) {
                                            rate.isCurrent = rate.id == carCardModel.currentRateId
                                        } else {
                                            rate.isCurrent = rate.id == carCardModel.carTicket.ratePackId
                                        }

                                        rate
                                    }.sortedBy { !it.isCurrent }
                                    ratesAdapter?.setAvailableRates(
                                        rates,
                                        carCardModel.currency,
                                        carCardModel.currencyKm,
                                        carCardModel.currencyMin,
                                        carCardRow.canBuy,
                                        getFreeBookMinutes(sessionRepository?.userData)
                                    )
                                } else {
                                    findViewById<RecyclerView>(R.id.ratesBlock).visibility = View.GONE
                                }
                            }
                            // Only the anytime layout asks the host for a 450 peek height once the
                            // list is shown.
                            if (resources.getBoolean(R.bool.is_any_time)) {
                                onChangePeekHeight?.invoke(450)
                            }
                        }
                    }
                    // Outside anytime, this row shows the CurrentRateView and chooses its button
                    // action. A scooter not driving gets the horn. A driving scooter gets
                    // lock/unlock only when its lock type is "Electric", and otherwise keeps
                    // whatever action it had. A default car that is driving gets refuel, and
                    // everything else gets the horn.
                    CarCardRow.CURRENT_RATE -> {
                        if (!resources.getBoolean(R.bool.is_any_time)) {
                            findViewById<CurrentRateView>(R.id.currentOrderBlock).visibility =
                                View.VISIBLE

                            if (carCardModel.vehicleType == VehicleType.SCOOTER) {
                                if (orderStage != OrderStage.DRIVE) {
                                    findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                        onBeepHornPressed
                                    )
                                } else {
                                    if (carCardModel.currentRate?.lockParameters?.type == "Electric") {
                                        findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                            onLockUnlockPressed
                                        )
                                    }
                                }
                            } else if (carCardModel.vehicleType == VehicleType.DEFAULT && orderStage == OrderStage.DRIVE) {
                                findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                    onRefuelPressed
                                )
                            } else {
                                findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                    onBeepHornPressed
                                )
                            }

                            // Only the scooter drive case passes lockParameters to the view; BOOK,
                            // PARK and the default car drive pass null. NO_ORDER has no branch, so
                            // the view is not updated then.
                            when (orderStage) {
                                OrderStage.BOOK -> {
                                    findViewById<CurrentRateView>(R.id.currentOrderBlock).update(
                                        carCardModel.currency,
                                        carCardModel.currentRate,
                                        carCardModel.carTicket,
                                        null,
                                        carCardModel.vehicleType,
                                        orderStage
                                    )
                                }
                                OrderStage.DRIVE -> {
                                    when (carCardModel.vehicleType) {
                                        VehicleType.DEFAULT -> {
                                            findViewById<CurrentRateView>(R.id.currentOrderBlock).update(
                                                carCardModel.currency,
                                                carCardModel.currentRate,
                                                carCardModel.carTicket,
                                                null,
                                                carCardModel.vehicleType,
                                                orderStage
                                            )
                                        }
                                        VehicleType.SCOOTER -> {
                                            findViewById<CurrentRateView>(R.id.currentOrderBlock).update(
                                                carCardModel.currency,
                                                carCardModel.currentRate,
                                                carCardModel.carTicket,
                                                carCardModel.currentRate?.lockParameters,
                                                carCardModel.vehicleType,
                                                orderStage
                                            )
                                        }
                                    }
                                }
                                OrderStage.PARK -> {
                                    findViewById<CurrentRateView>(R.id.currentOrderBlock).update(
                                        carCardModel.currency,
                                        carCardModel.currentRate,
                                        carCardModel.carTicket,
                                        null,
                                        carCardModel.vehicleType,
                                        orderStage
                                    )
                                }
                            }

                            // Re-applies the horn and refuel actions for the same cases as above
                            // after update has run.
                            if (carCardModel.vehicleType == VehicleType.SCOOTER &&
                                orderStage != OrderStage.DRIVE
                            ) {
                                findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                    onBeepHornPressed
                                )
                            } else if (carCardModel.vehicleType == VehicleType.DEFAULT &&
                                orderStage == OrderStage.DRIVE
                            ) {
                                findViewById<CurrentRateView>(R.id.currentOrderBlock).onButtonClick(
                                    onRefuelPressed
                                )
                            }
                        } else {
                            // In the anytime layout this row drives the bookState block: the blink
                            // button sounds the horn and the act button calls onActClicked.
                            findViewById<View>(R.id.bookState).visibility = View.VISIBLE
                            findViewById<View>(R.id.bookState).findViewById<Button>(R.id.blinkButton)
                                .setOnClickListener {
                                    onBeepHornPressed?.invoke()
                                }

                            // When parked, the act button is hidden and the cost label reads the
                            // parked string from context resources. In every other stage the act
                            // button is shown.
                            if (orderStage == OrderStage.PARK) {
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.actButton)
                                    .visibility = View.GONE
                                findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCostLabel)
                                    .text = context.getString(R.string.parked)
                            } else {
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.actButton)
                                    .visibility = View.VISIBLE
                            }
                            findViewById<View>(R.id.bookState).findViewById<Button>(R.id.actButton)
                                .setOnClickListener {
                                    onActClicked?.invoke()
                                }
                            // A car that cannot start its engine remotely shows the red icon and disables
                            // the button. Otherwise it is gray, clickable and calls onWarmUpClicked.
                            if (!carCardModel.canStartEngine) {
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_warm_up_red,
                                        0,
                                        0,
                                        0
                                    )
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            context,
                                            R.color.warm_up_red
                                        )
                                    )
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .isClickable = false
                            } else {
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_warm_up,
                                        0,
                                        0,
                                        0
                                    )
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            context,
                                            R.color.warm_up_gray
                                        )
                                    )
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .isClickable = true
                                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.warmUpButton)
                                    .setOnClickListener {
                                        onWarmUpClicked?.invoke()
                                    }
                            }
                            // Requests a 290 peek height after the bookState block is configured.
                            onChangePeekHeight?.invoke(290)
                        }
                    }
                    // Shows the unlock action with the free inspection time as subtitle. toMinutes
                    // truncates, so 150 seconds shows as 2 minutes.
                    CarCardRow.INSPECT_BUTTON -> {
                        setFunctionalButton(
                            TranslationTable.getString(R.string.unlockTitle),
                            String.format(
                                context.getString(R.string.freeMinutesToInspectTitle),
                                TimeUnit.SECONDS.toMinutes(carCardModel.freeInspectSeconds)
                            ),
                            onUnlockPressed
                        )
                        // In the anytime layout the functional button is set a second time with
                        // the open-and-sign-act title. The reserveButton inside bookState is
                        // relabelled to unlock the car, and bookCost shows the order total with
                        // the currency appended directly.
                        if (resources.getBoolean(R.bool.is_any_time)) {
                            setFunctionalButton(
                                TranslationTable.getString(R.string.open_and_sign_act),
                                String.format(
                                    context.getString(R.string.freeMinutesToInspectTitle),
                                    TimeUnit.SECONDS.toMinutes(carCardModel.freeInspectSeconds)
                                ),
                                onUnlockPressed
                            )
                            findViewById<View>(R.id.bookState)
                                .findViewById<Button>(R.id.reserveButton).text = resources
                                .getString(R.string.open_car_and_sign_act)
                            findViewById<View>(R.id.bookState).findViewById<Button>(R.id.reserveButton)
                                .setOnClickListener {
                                    onUnlockPressed?.invoke()
                                }
                            findViewById<TextView>(R.id.bookCost).text =
                                this.userData?.order?.totalCost + carCardModel.currency
                        }
                    }
                    // Shows directionsBlock with the model's directionAddress right away, then
                    // asynchronously replaces it with street and house number reverse-geocoded
                    // from the device's best last known location.
                    CarCardRow.DIRECTIONS -> {
                        findViewById<TextView>(R.id.textGetDirections)
                            ?.text = TranslationTable.getString(R.string.get_directions)

                        findViewById<View>(R.id.directionsBlock).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.directionAddress).text =
                            carCardModel.directionAddress
                        findViewById<View>(R.id.directionsBlock).setOnClickListener {
                            onGetDirectionPressed?.invoke()
                        }
                        // The lookup runs on the IO scheduler, and the text is set on the main
                        // thread. A null location, a missing location permission or an empty
                        // geocoder result ends in the error consumer, which only prints the stack
                        // trace, so the model's address stays in place.
                        Single.fromCallable {
                            getLastKnownLocation()
                        }
                            .map { location ->
                                Geocoder(context).getFromLocation(
                                    location!!.latitude, location.longitude, 1
                                )[0].let { address -> "${address.thoroughfare} ${address.subThoroughfare}" }
                            }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { address: String ->
                                findViewById<TextView>(R.id.directionAddress).text = address
                            }, Consumer { t: Throwable -> t.printStackTrace() })
                    }
                    // Shows the QR scan button with translated title and subtitle; tapping it
                    // calls onScanQrCodePressed.
                    CarCardRow.SCAN_QR_BUTTON -> {
                        findViewById<TwoLineButton>(R.id.scanQrButton).visibility = View.VISIBLE
                        findViewById<TwoLineButton>(R.id.scanQrButton)
                            .setTitle(TranslationTable.getString(R.string.scanQrCodeTitle))
                        findViewById<TwoLineButton>(R.id.scanQrButton)
                            .setSubtitle(TranslationTable.getString(R.string.scootersRentWillStartedTitle))
                        findViewById<TwoLineButton>(R.id.scanQrButton)
                            .setOnClickListener {
                                onScanQrCodePressed?.invoke()
                            }
                    }
                    // Safe calls because the problem button may be missing in a layout. The button
                    // is made visible and routed to onTellAboutProblemPressed.
                    CarCardRow.TELL_ABOUT_THE_PROBLEM -> {
                        findViewById<View>(R.id.tellAboutProblemButton)?.let { view ->
                            view.visibility = View.VISIBLE
                            view.setOnClickListener {
                                onTellAboutProblemPressed?.invoke()
                            }
                        }
                        findViewById<View>(R.id.tellAboutProblemButton)?.let { view ->
                            view.visibility = View.VISIBLE
                        }
                        // Hides directions so the problem button takes that space, unless a later
                        // DIRECTIONS row in the same panel shows it again.
                        findViewById<View>(R.id.directionsBlock).visibility = View.GONE
                    }
                    // Fills the header: the car image from the resolved URL via Glide, the vehicle
                    // name, the fuel or battery level and the licence plate. The two layouts place
                    // the plate differently.
                    CarCardRow.BRIEF -> {
                        if (resources.getBoolean(R.bool.is_any_time)) {
                            findViewById<Group>(R.id.briefBlock).visibility = View.VISIBLE
                            Glide.with(this)
                                .load(Constants.getImageUrl(carCardModel.imageUrl))
                                .into(findViewById<ImageView>(R.id.carImage))
                            findViewById<TextView>(R.id.vehicleNameTextView).text =
                                carCardModel.vehicleName
                            // The anytime layout shows the bare level with a percent sign, so 75
                            // becomes "75%".
                            findViewById<TextView>(R.id.fuelLevelTextView).text = String.format(
                                "%d%%", carCardModel.fuelLevel
                            )

                            val licencePlate: LicencePlate
                            // With is_license_plate_simple, the plate view already in the layout
                            // just receives the number, and no view is added or removed.
                            if (resources.getBoolean(R.bool.is_license_plate_simple)) {
                                findViewById<LicencePlateSimple>(R.id.licencePlate).setCarNumber(
                                    carCardModel.regNumber
                                )
                            } else {
                                // Scooters use the scooter plate; cars get a plate view matching
                                // licencePlateCountry.
                                if (carCardModel.vehicleType == VehicleType.SCOOTER) {
                                    licencePlate = LicensePlateScooter(context)
                                } else {
                                    licencePlate =
                                        getLicensePlateViewForCountry(carCardModel.licencePlateCountry)
                                }
                                // Removes the plate added by the previous fill, found by the
                                // stored id, before adding the new one.
                                if (licensePlateViewId != -1) {
                                    findViewById<ConstraintLayout>(R.id.rootCardView).removeView(
                                        findViewById(
                                            licensePlateViewId
                                        )
                                    )
                                }
                                // A fresh generated id lets the car image and fuel text be
                                // constrained to the new plate and lets the next fill find and
                                // remove it.
                                licencePlate.setCarNumber(carCardModel.regNumber)
                                licencePlate.id = ViewCompat.generateViewId()
                                licensePlateViewId = licencePlate.id

                                (findViewById<ImageView>(R.id.carImage).layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                                    licencePlate.id
                                (findViewById<TextView>(R.id.fuelLevelTextView).layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
                                    licencePlate.id
                                // The plate goes at the top of rootCardView, after the vehicle
                                // name, with 32-pixel start and end margins.
                                findViewById<ConstraintLayout>(R.id.rootCardView).let { root ->
                                    var params = ConstraintLayout.LayoutParams(
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    )
                                    params.marginEnd = 32
                                    params.marginStart = 32
                                    params.topToTop = root.id
                                    params.startToEnd = findViewById<TextView>(R.id.vehicleNameTextView).id
                                    root.addView(licencePlate, params)
                                }
                            }
                        } else {
                            // Outside anytime the level text uses the batteryLevelFormat string
                            // for scooters and fuelLevelFormat for cars.
                            findViewById<Group>(R.id.briefBlock).visibility = View.VISIBLE
                            Glide.with(this)
                                .load(Constants.getImageUrl(carCardModel.imageUrl))
                                .into(findViewById<ImageView>(R.id.carImage))
                            val licencePlate: LicencePlate
                            if (carCardModel.vehicleType == VehicleType.SCOOTER) {
                                findViewById<TextView>(R.id.fuelLevelTextView).text = String.format(
                                    context.getString(R.string.batteryLevelFormat),
                                    carCardModel.fuelLevel
                                )
                                licencePlate = LicensePlateScooter(context)
                            } else {
                                findViewById<TextView>(R.id.fuelLevelTextView).text = String.format(
                                    context.getString(R.string.fuelLevelFormat),
                                    carCardModel.fuelLevel
                                )
                                licencePlate =
                                    getLicensePlateViewForCountry(carCardModel.licencePlateCountry)
                            }
                            // A fuelLevel of exactly 0 hides the level text, and any other value
                            // shows it.
                            if (carCardModel.fuelLevel == 0) {
                                findViewById<TextView>(R.id.fuelLevelTextView).visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.fuelLevelTextView).visibility =
                                    View.VISIBLE
                            }
                            findViewById<TextView>(R.id.vehicleNameTextView).text =
                                carCardModel.vehicleName
                            // Same remove-and-replace of the dynamically added plate as in the
                            // anytime branch.
                            if (licensePlateViewId != -1) {
                                findViewById<ConstraintLayout>(R.id.rootCardView).removeView(
                                    findViewById(
                                        licensePlateViewId
                                    )
                                )
                            }
                            licencePlate.setCarNumber(carCardModel.regNumber)
                            licencePlate.id = ViewCompat.generateViewId()
                            licensePlateViewId = licencePlate.id

                            (findViewById<ImageView>(R.id.carImage).layoutParams as ConstraintLayout.LayoutParams).bottomToBottom =
                                licencePlate.id
                            (findViewById<TextView>(R.id.fuelLevelTextView).layoutParams as ConstraintLayout.LayoutParams).bottomToTop =
                                licencePlate.id
                            // Here the plate sits just above blockWrapper, aligned to the start of
                            // the fuel text, with 8-pixel top and bottom margins.
                            findViewById<ConstraintLayout>(R.id.rootCardView).let { root ->
                                val params = ConstraintLayout.LayoutParams(
                                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                                )
                                params.bottomMargin = 8
                                params.topMargin = 8
                                params.bottomToTop = findViewById<ConstraintLayout>(R.id.blockWrapper).id
                                params.startToStart = findViewById<TextView>(R.id.fuelLevelTextView).id
                                root.addView(licencePlate, params)
                            }

                            // The minute-rate line appears only for a scooter with a non-null,
                            // empty pack list, exactly one per-minute rate and no order; every
                            // other case hides it.
                            if (carCardModel.vehicleType == VehicleType.SCOOTER && rates.mRatePacks != null && rates.mRatePacks!!.isEmpty()) {
                                if (rates.mPerMinuteRates.size == 1 &&
                                    orderStage == OrderStage.NO_ORDER
                                ) {
                                    // Prices are in hundredths. DriveRate 300 gives "3" through
                                    // integer division. For 250 the fractional check finds 2.5 - 2
                                    // = 0.5 > 0, so the text switches to the double "2.5". The
                                    // minute currency is appended either way.
                                    var text =
                                        "${rates.mPerMinuteRates[0].DriveRate / 100} ${carCardModel.currencyMin}"
                                    if (rates.mPerMinuteRates[0].DriveRate.toDouble() / 100 - (rates.mPerMinuteRates[0].DriveRate / 100).toDouble() > 0) {
                                        text =
                                            "${rates.mPerMinuteRates[0].DriveRate.toDouble() / 100} ${carCardModel.currencyMin}"
                                    }
                                    // A non-zero unlock price adds a first line with its
                                    // whole-unit amount, the currency and the activation label;
                                    // for example UnlockPrice 5000 puts "50" before the currency.
                                    if (rates.mPerMinuteRates[0].UnlockPrice != 0) {
                                        val rentalStart = " ${resources.getString(R.string.activation)} +"
                                        text =
                                            "${rates.mPerMinuteRates[0].UnlockPrice / 100} ${carCardModel.currency}$rentalStart\n$text"
                                    }
                                    findViewById<TextView>(R.id.minuteRate).text = text
                                    findViewById<TextView>(R.id.minuteRate).visibility = View.VISIBLE
                                } else {
                                    findViewById<TextView>(R.id.minuteRate).visibility = View.GONE
                                }
                            } else {
                                findViewById<TextView>(R.id.minuteRate).visibility = View.GONE
                            }

                            // Scooters show the number in scooterNumber, padded with two spaces
                            // each side, and keep the plate INVISIBLE. Cars show the plate and
                            // make scooterNumber invisible. INVISIBLE keeps each view's space, so
                            // constraints pointing at the plate still hold.
                            if (carCardModel.vehicleType == VehicleType.SCOOTER) {
                                licencePlate.visibility = View.INVISIBLE
                                findViewById<TextView>(R.id.scooterNumber).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.scooterNumber).text =
                                    "  ${carCardModel.regNumber}  "
                            } else {
                                licencePlate.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.scooterNumber).visibility =
                                    View.INVISIBLE
                            }

                            // An empty regNumber then hides whichever of the two is currently
                            // shown.
                            if (licencePlate.visibility == View.VISIBLE) {
                                if (carCardModel.regNumber == "")
                                    licencePlate.visibility = View.INVISIBLE
                                else
                                    licencePlate.visibility = View.VISIBLE
                            }
                            if (findViewById<TextView>(R.id.scooterNumber).visibility == View.VISIBLE) {
                                if (carCardModel.regNumber == "")
                                    findViewById<TextView>(R.id.scooterNumber).visibility =
                                        View.INVISIBLE
                                else
                                    findViewById<TextView>(R.id.scooterNumber).visibility =
                                        View.VISIBLE
                            }
                        }
                    }
                    // The subtitle says there is no free time only when the userData field's order
                    // has freeBookSeconds equal to 0L. A null user data or order falls to the
                    // other branch, which shows getFreeBookMinutes converted with truncation, so
                    // 600 seconds shows as 10.
                    CarCardRow.RESERVE_BUTTON -> {
                        var time = if (this.userData?.order?.freeBookSeconds == 0L) {
                            context.getString(R.string.no_free_time_subtitle)
                        } else {
                            String.format(
                                context.getString(R.string.freeMinutesToReachCar),
                                TimeUnit.SECONDS.toMinutes(getFreeBookMinutes(sessionRepository?.userData))
                            )
                        }

                        // The square button, when set, gets only the reserve title and no
                        // subtitle.
                        functionalSquareButton?.let {
                            it.text = it.resources.getString(R.string.reserveTitle)

                            it.setOnClickListener {
                                onReservePressed?.invoke(ratesAdapter?.getRateId())
                            }

                            it.visibility = View.VISIBLE
                        } ?: findViewById<TwoLineButton>(R.id.functionalButton)?.let {
                            it.visibility = View.VISIBLE
                            it.setTitle(it.resources.getString(R.string.reserveTitle))
                            it.setSubtitle(time)

                            it.setOnClickListener {
                                onReservePressed?.invoke(ratesAdapter?.getRateId())
                            }
                        }
                    }
                    // Uses the shared finishOrCancelButton with the cancel-booking title;
                    // FINISH_BUTTON outside anytime reuses the same button with another title and
                    // action.
                    CarCardRow.CANCEL_BOOK_BUTTON -> {
                        findViewById<Button>(R.id.finishOrCancelButton).visibility = View.VISIBLE
                        findViewById<Button>(R.id.finishOrCancelButton).text =
                            TranslationTable.getString(R.string.cancel_book_button_title)
                        findViewById<Button>(R.id.finishOrCancelButton).setOnClickListener {
                            onCancelBookPressed?.invoke()
                        }
                    }
                    // The anytime layout puts finishing on the functional button without a
                    // subtitle. The other layout uses finishOrCancelButton and skips it if the
                    // view is absent.
                    CarCardRow.FINISH_BUTTON -> {
                        if (resources.getBoolean(R.bool.is_any_time)) {
                            setFunctionalButton(
                                TranslationTable.getString(R.string.finish_rent),
                                onFinished = onFinishPressed
                            )
                        } else {
                            findViewById<Button>(R.id.finishOrCancelButton)?.let {
                                it.visibility = View.VISIBLE

                                it.text = TranslationTable.getString(R.string.finish_rent)
                                it.setOnClickListener {
                                    onFinishPressed?.invoke()
                                }
                            }
                        }
                    }
                    // Lock action with the parking-mode subtitle; tapping calls onLockPressed.
                    CarCardRow.CLOSE_BUTTON -> {
                        setFunctionalButton(
                            TranslationTable.getString(R.string.lockTitle),
                            TranslationTable.getString(R.string.andSetParkingMode),
                            onLockPressed,
                        )
                    }
                    // Unlock action with the start-rent subtitle. In the anytime layout the
                    // bookState reserve button is also relabelled and routed to onUnlockPressed.
                    CarCardRow.OPEN_BUTTON -> {
                        setFunctionalButton(
                            TranslationTable.getString(R.string.unlockTitle),
                            TranslationTable.getString(R.string.and_start_the_rent_mode_subtitle),
                            onUnlockPressed,
                        )

                        if (resources.getBoolean(R.bool.is_any_time)) {
                            findViewById<View>(R.id.bookState).findViewById<Button>(R.id.reserveButton).text =
                                context.getString(R.string.open_the_car)
                            findViewById<View>(R.id.bookState).findViewById<Button>(R.id.reserveButton)
                                .setOnClickListener {
                                    onUnlockPressed?.invoke()
                                }
                        }
                    }
                    // The show-rates link passes the car id to onTariffPressed; the safe call
                    // skips layouts without the button.
                    CarCardRow.SHOW_RATES_LINK_BUTTON -> {
                        findViewById<Button>(R.id.showRatesButton)?.let { button ->
                            button.visibility = View.VISIBLE
                            button.setOnClickListener {
                                onTariffPressed?.invoke(carCardModel.id)
                            }
                        }
                        findViewById<Button>(R.id.showRatesButton)?.let { button ->
                            button.visibility = View.VISIBLE
                        }
                    }
                    // The three technician panels show only when userAccessLevel, lowercased,
                    // contains "technician"; a null level hides them.
                    CarCardRow.TECHNICIAN_PANEL -> {
                        if (carCardModel.userAccessLevel?.toLowerCase()?.contains("technician") == true) {
                            findViewById<LinearLayout>(R.id.technicianPanelDirectControls).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.technicianPanelRentState).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.technicianPanelOrganizations).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.technicianPanelDirectControls).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.technicianPanelRentState).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.technicianPanelOrganizations).visibility =
                                View.GONE
                        }
                    }
                }
            }

            // Lets the host react once every row is applied; this call exists only in the anytime
            // layout.
            if (resources.getBoolean(R.bool.is_any_time)) {
                onFinishSetState?.invoke()
            }
        }
    }

    /**
     * Entry point for a new or refreshed model. It stores the model, configures the anytime park
     * and drive blocks from the session order stage, wires the organizations button and requests
     * the car's rates, whose result ends in fillPanel.
     */
    fun setState(carCardModel: CarCardModel) {
        Log.d("CarLog", carCardModel.toString())
        // Assigned first because the technician listeners, setUserData and the rate callbacks
        // below all read the field.
        this.carCardModel = carCardModel

        // Same session lookup as in fillPanel: the first order on this car's id decides the stage,
        // and no order means NO_ORDER.
        val userData: UserData? = Injector.getInstance().provideSessionComponent()
            .sessionRepository.userData
        val currentOrder = userData?.orders
            ?.filter { it.car?.id == carCardModel.id }
            ?.firstOrNull()

        val orderStage: OrderStage = if (currentOrder == null) {
            OrderStage.NO_ORDER
        } else {
            orderStateToOrderStage(currentOrder!!.state)
        }
        // When parked in the anytime layout, both the finish button inside bookState and the
        // functional button end the rent.
        if (orderStage == OrderStage.PARK) {
            if (resources.getBoolean(R.bool.is_any_time)) {
                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.finishOrCancelButton)
                    .visibility = View.VISIBLE
                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.finishOrCancelButton).text =
                    TranslationTable.getString(R.string.finish_rent)
                findViewById<View>(R.id.bookState).findViewById<Button>(R.id.finishOrCancelButton)
                    .setOnClickListener {
                        onFinishPressed?.invoke()
                    }
                setFunctionalButton(
                    TranslationTable.getString(R.string.finish_rent),
                    onFinished = onFinishPressed
                )
            }
        }
        // While driving in the anytime layout, driveState is shown and made clickable and
        // focusable, so taps land on it and not on views beneath.
        if (orderStage == OrderStage.DRIVE) {
            if (resources.getBoolean(R.bool.is_any_time)) {
                findViewById<View>(R.id.driveState).visibility = View.VISIBLE
                findViewById<View>(R.id.driveState).isClickable = true
                findViewById<View>(R.id.driveState).isFocusable = true

                // A car ticket means a prepaid period: a countdown from the ticket's validFor
                // replaces the chronometer and the label reads time left.
                if (carCardModel.carTicket != null) {
                    findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).visibility =
                        View.VISIBLE
                    findViewById<View>(R.id.driveState).findViewById<Chronometer>(R.id.chronometer).visibility =
                        View.GONE
                    findViewById<TextView>(R.id.timeLabel).text =
                        context.getString(R.string.timeLeft)
                    // Starts only if no countdown is already running; a later setState with a
                    // different ticket keeps the old countdown until stopDriveTimer.
                    startCountDownTimer(
                        carCardModel.carTicket.validFor.days,
                        carCardModel.carTicket.validFor.hours,
                        carCardModel.carTicket.validFor.minutes,
                        carCardModel.carTicket.validFor.seconds
                    )
                } else {
                    // Without a ticket the chronometer counts up. It starts only when the userData
                    // field has an order, using that order's stateDuration in seconds.
                    findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).visibility =
                        View.GONE
                    findViewById<View>(R.id.driveState).findViewById<Chronometer>(R.id.chronometer).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.timeLabel).text =
                        context.getString(R.string.total_time)
                    this.userData?.order?.let {
                        startChronometer(it.stateDuration.toLong())
                    }
                }

                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.refuelButton)
                    .setOnClickListener {
                        onRefuelPressed?.invoke()
                    }

                // Changing the rate is offered, in black text with a listener, only when the
                // userData field has no car ticket. Otherwise the button is greyed and its
                // listener removed. updateCurrentRateName can also disable it later.
                if (this.userData?.carTicket == null) {
                    findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                        .setTextColor(Color.BLACK)
                    findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                        .setOnClickListener {
                            onChangeTariffPressed?.invoke()
                        }
                } else {
                    findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                        .setTextColor(Color.GRAY)
                    findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                        .setOnClickListener(null)

                }
                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.problemButton)
                    .setOnClickListener {
                        onTellAboutProblemPressed?.invoke()
                    }
                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.finishOrCancelButton)
                    .setOnClickListener {
                        onFinishPressed?.invoke()
                    }
                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.standbyButton)
                    .setOnClickListener {
                        onLockPressed?.invoke()
                    }
                setFunctionalButton(
                    TranslationTable.getString(R.string.finish_rent),
                    onFinished = onFinishPressed
                )
            }
        } else {
            // Leaving the drive stage hides driveState but does not stop the countdown;
            // stopDriveTimer does that.
            if (resources.getBoolean(R.bool.is_any_time)) {
                findViewById<View>(R.id.driveState).visibility = View.GONE
            }
        }

        // Opens the technician organizations screen for this car id.
        findViewById<Button>(R.id.technicianShowOrganizations).setOnClickListener {
            NextApp.goToTechnicianViewOrganizations(
                context,
                carCardModel.id
            )

        }
        // The rates are fetched on the IO scheduler and handled on the main thread. With no
        // restApi nothing is fetched and fillPanel is not called from here.
        restApi?.getRatesByCar(carCardModel.id)?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Consumer<BackendServiceKt.Result<AvailableRates>> {
                @Throws(Exception::class)
                override fun accept(result: BackendServiceKt.Result<AvailableRates>) {
                    // A Success fills the panel with the fetched rates. A backend Error only shows
                    // its message, and the panel keeps its previous state.
                    if (result is BackendServiceKt.Result.Success<AvailableRates>) {
                        fillPanel(carCardModel, result.response)
                    } else if (result is BackendServiceKt.Result.Error) {
                        Toast.makeText(context, (result as BackendServiceKt.Result.Error).message, Toast.LENGTH_SHORT).show()
                    }
                }
            }, object : Consumer<Throwable> {
                // A thrown failure still fills the panel with an empty AvailableRates, so config
                // rows that do not need rates still appear.
                @Throws(Exception::class)
                override fun accept(e: Throwable) {
                    e.printStackTrace()
                    fillPanel(carCardModel, AvailableRates())
                }
            })
    }

    /**
     * Must be set before setState for the rates to load and before technician taps for commands to
     * be sent.
     */
    fun setRestApi(restApi: RestApi?) {
        this.restApi = restApi
    }

    fun setBrandingInfo(brandingInfo: BrandingInfo) {
        this.brandingInfo = brandingInfo
    }

    /**
     * From now on the functional and reserve rows write to this button instead of the
     * TwoLineButton; hideFunctionalButton does not hide it.
     */
    fun setSquareButton(button: Button) {
        functionalSquareButton = button
    }

    /**
     * Stores the user data for later fills. In the anytime layout it also refreshes the drive
     * block at once, which reads carCardModel, so it must follow a setState.
     */
    fun setUserData(userData: UserData) {
        this.userData = userData

        // Each call here starts another getRatesByCar request through updateCurrentRateName,
        // besides resetting the chronometer base and writing both cost texts.
        if (resources.getBoolean(R.bool.is_any_time)) {
            userData.order?.let { updateChronometerTimer(it.stateDuration.toLong()) }
            updateTotalCostPerMinute()
            updateCurrentRateName()
            // updateTotalCost also changes the bookState cost label to the paid reservation text.
            userData.order?.totalCost?.let { updateTotalCost(it, carCardModel.currency) }
        }
    }

    fun setSessionRepository(sessionRepository: SessionRepository) {
        this.sessionRepository = sessionRepository
    }

    /**
     * Hides the action blocks before a new panel. The problem button is hidden only in the
     * non-anytime layout, and the square button, technician panels and minute-rate line are left
     * as they are.
     */
    fun clearView() {
        if (!resources.getBoolean(R.bool.is_any_time)) {
            findViewById<View>(R.id.tellAboutProblemButton).visibility = View.GONE
        }
        findViewById<CurrentRateView>(R.id.currentOrderBlock)?.visibility = View.GONE
        findViewById<View>(R.id.bookState)?.visibility = View.GONE
        // Hides only the TwoLineButton; a square button set by setSquareButton keeps its
        // visibility.
        hideFunctionalButton()
        findViewById<Button>(R.id.finishOrCancelButton).visibility = View.GONE
        findViewById<View>(R.id.directionsBlock).visibility = View.GONE
        findViewById<RecyclerView>(R.id.ratesBlock).visibility = View.GONE
        findViewById<TwoLineButton>(R.id.scanQrButton)?.visibility = View.GONE
    }

    fun setScanQrCodeCallback(onScanQrCodePressed: (() -> Unit)?) {
        this.onScanQrCodePressed = onScanQrCodePressed
    }

    fun setTellAboutProblemPressed(onTellAboutProblemPressed: (() -> Unit)?) {
        this.onTellAboutProblemPressed = onTellAboutProblemPressed
    }

    fun setReserveCallback(onReservePressed: ((String?) -> Unit)?) {
        this.onReservePressed = onReservePressed
    }

    fun setGetDirectionPressed(onGetDirectionPressed: (() -> Unit)?) {
        this.onGetDirectionPressed = onGetDirectionPressed
    }

    fun setLockUnlockPressed(onLockUnlockPressed: (() -> Unit)?) {
        this.onLockUnlockPressed = onLockUnlockPressed
    }

    fun setUnlockPressed(onUnlockPressed: (() -> Unit)?) {
        this.onUnlockPressed = onUnlockPressed
    }

    fun setLockPressed(onLockPressed: (() -> Unit)?) {
        this.onLockPressed = onLockPressed
    }

    fun setCancelBookPressed(onCancelBookPressed: (() -> Unit)?) {
        this.onCancelBookPressed = onCancelBookPressed
    }

    fun setFinishPressed(onFinishPressed: (() -> Unit)?) {
        this.onFinishPressed = onFinishPressed
    }

    fun setBeepHornPressed(onBeepHornPressed: (() -> Unit)?) {
        this.onBeepHornPressed = onBeepHornPressed
    }

    fun setOnRefuelPressed(onRefuelPressed: (() -> Unit)?) {
        this.onRefuelPressed = onRefuelPressed
    }

    fun setOnActPressed(action: (() -> Unit)?) {
        onActClicked = action
    }

    fun setOnTariffInfoPressed(action: ((String?, String?) -> Unit)?) {
        onTariffInfoClicked = action
    }

    fun setOnChangePeekHeight(action: ((peekHeight: Int) -> Unit)?) {
        this.onChangePeekHeight = action
    }

    fun setOnFinishSetState(action: (() -> Unit)?) {
        this.onFinishSetState = action
    }

    fun setOnWarmUpClicked(action: (() -> Unit)?) {
        this.onWarmUpClicked = action
    }

    fun setOnChangeTariffPressed(action: (() -> Unit)?) {
        this.onChangeTariffPressed = action
    }

    fun setOnTariffPressed(action: ((String) -> Unit)?) {
        this.onTariffPressed = action
    }

    /**
     * Shows the remaining free booking time in bookState as "MM : SS", for example 125 seconds as
     * "02 : 05".
     */
    fun updateTimer(freeBooksSecondsUpdated: Long) {
        findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookTime).text =
            getFreeBooksSecondsInMinutes(
                freeBooksSecondsUpdated
            )
    }

    /**
     * Writes "totalCost currencyMin" with one space into bookCost and switches the label to the
     * paid reservation string.
     */
    fun updateTotalCost(totalCost: String, currencyMin: String) {
        findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCostLabel).text =
            context.getString(R.string.paid_reservation)
        findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCost).text =
            "$totalCost $currencyMin"
    }

    /**
     * Swaps between the cost pair (label and value) and the free booking pair (label and time).
     * INVISIBLE keeps all four in the layout, so the block does not change size.
     */
    fun showTotalCost(show: Boolean) {
        if (show) {
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCostLabel).visibility =
                View.VISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCost).visibility =
                View.VISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookLabel).visibility =
                View.INVISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookTime).visibility =
                View.INVISIBLE
        } else {
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCostLabel).visibility =
                View.INVISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookCost).visibility =
                View.INVISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookLabel).visibility =
                View.VISIBLE
            findViewById<View>(R.id.bookState).findViewById<TextView>(R.id.bookTime).visibility =
                View.VISIBLE
        }
    }

    /**
     * Shows or removes the corporate label; GONE frees its space.
     */
    fun showCorporateLabel(isCorporate: Boolean) {
        if (isCorporate) {
            findViewById<TextView>(R.id.corporateTextView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.corporateTextView).visibility = View.GONE
        }
    }

    /**
     * Shows one main action, either on the external square button or on the TwoLineButton. The
     * square button takes only the title and ignores the subtitle.
     */
    private fun setFunctionalButton(
        title: String?,
        subTitle: String? = null,
        onFinished: (() -> Unit)?
    ) {
        // Copied to a local val so the null check also holds for the smart cast inside the
        // listener.
        val squareButton = functionalSquareButton
        if (squareButton != null) {
            squareButton.text = title
            squareButton.visibility = View.VISIBLE

            onFinished?.let {
                squareButton.setOnClickListener { _ ->
                    Log.e(TAG, title.toString())
                    onFinished.invoke()
                }
            }
        } else {
            // The TwoLineButton is skipped when it is absent from the layout.
            findViewById<TwoLineButton>(R.id.functionalButton)?.let {
                it.visibility = View.VISIBLE
                // A null title or subtitle leaves the text from an earlier call in place; for
                // example FINISH_BUTTON passes no subtitle, so the previous one remains.
                title?.let { title -> it.setTitle(title) }
                subTitle?.let { subTitle -> it.setSubtitle(subTitle) }
                // A null action keeps the listener from an earlier call, so the button can still
                // fire the previous action.
                onFinished?.let { _ ->
                    it.setOnClickListener { _ ->
                        Log.e(TAG, title.toString())
                        onFinished.invoke()
                    }
                }
            }
        }
    }

    /**
     * Used by clearView; fillPanel hides the same button directly.
     */
    private fun hideFunctionalButton() {
        findViewById<TwoLineButton>(R.id.functionalButton)?.visibility = View.GONE
    }

    /**
     * Splits seconds into minutes and seconds, zero-padded to two digits. Minutes are not capped
     * at 59, so 3725 seconds gives "62 : 05".
     */
    private fun getFreeBooksSecondsInMinutes(freeBooksSeconds: Long): String {
        val min: Long = freeBooksSeconds / 60
        val sec: Long = freeBooksSeconds % 60
        var secString: String
        var minString: String
        if (min < 10) {
            minString = "0$min"
        } else {
            minString = min.toString()
        }
        if (sec < 10) {
            secString = "0$sec"
        } else {
            secString = sec.toString()
        }
        // The separator has a space on each side, unlike the colon-only format of the drive
        // countdown.
        return "$minString : $secString"
    }

    /**
     * Builds the adapter's list with per-minute rates first and rate packs after, each marked not
     * current. The !! reads mean a rate or pack with a null name, formatted price or id throws
     * here and stops fillPanel.
     */
    private fun mapAvailableRatesToRateModel(rates: AvailableRates): List<RatesAdapter.Rate> {
        // Also stores each rate's BookRate into bookRate, so the last per-minute rate's value
        // remains.
        val ratePacks: ArrayList<RatesAdapter.Rate> = ArrayList(rates.mPerMinuteRates.map { data ->
            bookRate = data.BookRate.toString()
            RatesAdapter.PerMinuteRate(
                data.name!!,
                data.DriveRateFormmatted!!,
                data.ParkRateFormmatted!!,
                false,
                data.id!!,
                data
            )
        })
        // Each pack carries its included minutes and run plus the formatted overrun cost per km.
        ratePacks.addAll(rates.mRatePacks.map { pack ->
            RatesAdapter.RatePack(
                pack.name!!,
                pack.CostFormmated!!,
                pack.minutesIncluded,
                pack.runIncluded,
                pack.OverrunCostPerKmFormmatted!!,
                false,
                pack.id!!,
                pack
            )
        })

        return ratePacks
    }

    /**
     * Picks the plate style by an exact, lower-case two-letter country code. Any other value,
     * including upper case, gets LicencePlateEmpty.
     */
    private fun getLicensePlateViewForCountry(countryCode: String): LicencePlate {
        when (countryCode) {
            "cz" -> {
                return LicencePlateCz(context)
            }
            "by" -> {
                return LicencePlateBy(context)
            }
            "ge" -> {
                return LicencePlateGe(context)
            }
            "kz" -> {
                return LicencePlateKz(context)
            }
            "lv" -> {
                return LicencePlateLv(context)
            }
            "ru" -> {
                return LicencePlateRus(context)
            }
            "ua" -> {
                return LicencePlateUa(context)
            }
        }

        return LicencePlateEmpty(context)
    }

    /**
     * Returns the best fix among all enabled providers' last known locations, or null when none
     * has one. The lint warning is suppressed, so without location permission LocationManager
     * throws SecurityException to the caller.
     */
    @SuppressLint("MissingPermission")
    internal fun getLastKnownLocation(): Location? {
        val mLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // true limits the list to enabled providers.
        val providers = mLocationManager.getProviders(true)
        var bestLocation: Location? = null
        // Providers with no cached fix are skipped.
        for (provider in providers) {
            val l = mLocationManager.getLastKnownLocation(provider) ?: continue
            // keep the most accurate of the known locations
            if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                bestLocation = l
            }
        }
        return bestLocation
    }

    /**
     * Starts a once-a-second countdown over the summed ticket period, for example 0 days, 1 hour,
     * 30 minutes, 15 seconds gives 5,415,000 ms. It does nothing while isRunning is true.
     */
    private fun startCountDownTimer(days: Int, hours: Int, mins: Int, secs: Int) {
        if (!isRunning) {
            timer = null
            // Days are folded into the total, so the display shows them as hours: 1 day and 2
            // hours starts at "26:00:00".
            val timeInMilliseconds = TimeUnit.DAYS.toMillis(days.toLong()) +
                TimeUnit.HOURS.toMillis(hours.toLong()) +
                TimeUnit.MINUTES.toMillis(
                    mins.toLong()
                ) +
                TimeUnit.SECONDS.toMillis(secs.toLong())

            timer = object : CountDownTimer(timeInMilliseconds, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Worked example: 5,415,000 ms left is 5415 seconds, giving hh 01 (5415 /
                    // 3600), mm 30 (15 minutes... 1815 / 60) and ss 15, shown as "01:30:15".
                    val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                    val hh = String.format("%02d", totalSeconds / 3_600)
                    val mm = String.format("%02d", totalSeconds % 3_600 / 60)
                    val ss = String.format("%02d", totalSeconds % 60)

                    findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).text =
                        "$hh:$mm:$ss"
                }

                // Clears only the timer reference; isRunning stays true until stopDriveTimer.
                override fun onFinish() {
                    timer = null
                }
            }.start()
            isRunning = true
        }
    }

    /**
     * Sets the chronometer base to now minus the elapsed state time, so it continues from that
     * point: a stateDuration of 90 seconds shows 01:30. The "%s" format shows the time alone.
     */
    private fun startChronometer(stateDuration: Long) {
        findViewById<Chronometer>(R.id.chronometer)
            .setFormat("%s")
        findViewById<Chronometer>(R.id.chronometer)
            .base = SystemClock.elapsedRealtime() - stateDuration * 1000
        findViewById<Chronometer>(R.id.chronometer).start()
    }

    /**
     * Acts only when a countdown was started. It leaves the drive timer reading "00:00" and allows
     * the next setState to start a new countdown.
     */
    fun stopDriveTimer() {
        if (isRunning) {
            // cancel stops further ticks. onFinish then clears timer the same way as a natural
            // finish.
            timer?.cancel()
            timer?.onFinish()
            timer = null
            // The reset text uses the two-field form, not the hh:mm:ss form of onTick.
            findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).text =
                "00:00"
            isRunning = false
        }
    }

    /**
     * Returns early when the inflated layout has no chronometer.
     */
    fun stopChronometer() {
        if (findViewById<Chronometer>(R.id.chronometer) == null) {
            return
        }
        findViewById<Chronometer>(R.id.chronometer).stop()
    }

    /**
     * Shows the order's total cost and the car currency in the drive block's rent cost text.
     */
    private fun updateTotalCostPerMinute() {
        findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.rentCost).text =
            "${userData?.order?.totalCost} ${carCardModel.currency}"
    }

    /**
     * Same base arithmetic as startChronometer, without starting the chronometer, so a stopped one
     * stays stopped.
     */
    private fun updateChronometerTimer(stateDuration: Long) {
        findViewById<Chronometer>(R.id.chronometer).base =
            SystemClock.elapsedRealtime() - stateDuration * 1000
    }

    /**
     * Despite the name, it returns seconds: the user's freeBookSeconds, otherwise the branding
     * setting, otherwise 0.
     */
    private fun getFreeBookMinutes(userData: UserData?) =
        userData?.freeBookSeconds
            ?: brandingInfo?.settings?.freeBookSeconds ?: 0L

    /**
     * Fetches the car's rates again and sets the drive block's rent label from the rate in use.
     * Packs are checked after per-minute rates, so a matching ticket pack overwrites a per-minute
     * label.
     */
    private fun updateCurrentRateName() {
        restApi?.getRatesByCar(carCardModel.id)?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                Consumer<BackendServiceKt.Result<AvailableRates>> {
                    if (it is BackendServiceKt.Result.Success<AvailableRates>) {
                        // A per-minute rate names the label only when it is the car's current rate
                        // and there is no ticket; the text is the rent word, the formatted drive
                        // rate, the currency and the per-minute suffix.
                        it.response.mPerMinuteRates.forEach { data ->
                            if (carCardModel.currentRateId == data.id && carCardModel.carTicket == null) {
                                findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.rentLabel).text =
                                    context.getString(R.string.rent) + " " + data.DriveRateFormmatted + " " +
                                    carCardModel.currency + context.getString(R.string.rub_min)
                            }
                        }
                        // A pack matching the ticket's ratePackId sets the label to its name and
                        // greys out and disarms the change-rate button, as setState does when the
                        // user data has a ticket.
                        it.response.mRatePacks.forEach { data ->
                            if (carCardModel.carTicket?.ratePackId == data.id) {
                                findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.rentLabel).text =
                                    context.getString(R.string.rent) + " " + data.name
                                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                                    .setTextColor(Color.GRAY)
                                findViewById<View>(R.id.driveState).findViewById<Button>(R.id.changeRateButton)
                                    .setOnClickListener(null)
                            }
                        }
                    } else {
                        // A backend error result resets the label to the rent word alone; a thrown
                        // failure is only printed.
                        findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.rentLabel).text =
                            context.getString(R.string.rent)
                    }
                },
                Consumer<Throwable> { it.printStackTrace() }
            )
    }
}
