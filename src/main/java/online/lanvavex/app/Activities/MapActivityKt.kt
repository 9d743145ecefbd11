/*
 * Runs the map screen's UI logic for the MapActivity it wraps. It wires clicks, permission
 * requests, push notifications and the session and branding streams to dialogs, toasts and views,
 * and it builds the booking, confirmation, photo, help and debt dialogs. onCreate assigns
 * hasLocation and sets up the subscriptions, so it must run before onStart, and onStop removes
 * location updates. Session changes, setupOrderState and two one-second timers push candidate
 * toolbar states into the relays of ToolbarStateManager. The manager combines them and keeps the
 * state with the lowest priority value, and setToolbarTitle shows that state using the branding.
 */
package online.lanvavex.app.Activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxrelay2.BehaviorRelay
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import online.lanvavex.app.Analytics
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.CorporateTrip.CorporateTripDialogFragment
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.CarDataToCarModelMapper
import online.lanvavex.app.DataModels.CarTicketData
import online.lanvavex.app.DataModels.OrderData
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.Utils
import online.lanvavex.app.carRejection.FinishRentDialog
import online.lanvavex.app.data.ObjectInspect
import online.lanvavex.app.data.mobileservices.MobileServices
import online.lanvavex.app.data.push.firebase.LanvavexFirebaseMessagingService
import online.lanvavex.app.data.push.huawei.LanvavexHuaweiPushService
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.view.ControlState
import online.lanvavex.app.presentation.view.toControlState
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper
import online.lanvavex.app.utils.addOneShotGlobalLayoutListener
import online.lanvavex.app.utils.loggedClicks
import online.lanvavex.app.utils.mapNotNull
import online.lanvavex.app.widgets.CarBluetoothControlButton
import online.lanvavex.app.widgets.DialogAndroidAlert
import online.lanvavex.app.widgets.DialogAndroidAlert.DelegateDialogAndroid
import online.lanvavex.app.widgets.DialogWithAgreement

/**
 * Holds no views of its own. Every call reads and writes views and fields of mapActivity, so an
 * instance can only be used while that activity is alive.
 */
class MapActivityKt(internal val mapActivity: MapActivity) {
    internal class ActivityRecreatedException : Exception()

    /**
     * Used by setToolbarTotalCost, which passes it to KotlinUtils.logException when the control
     * state and the repository's order state disagree about driving. It is never thrown in this
     * class.
     */
    class InvalidCarStateException(message: String) : Exception(message)

    /**
     * Thrown inside the car-found lookup when a pushed car id is not in the latest car list. The
     * lookup's onErrorResumeNext turns it into an empty result, so the push stream keeps running.
     */
    internal class GuidNotFoundException(message: String) : Exception(message)

    /**
     * Emits Unit once onMapReady is called. As a BehaviorRelay it replays that value, so
     * subscribers added in onStart after the map is ready still fire at once, and the
     * combineLatest in onCreate gets its second input.
     */
    private val mapReadyRelay = BehaviorRelay.create<Unit>()
    /**
     * Latest list of cars. The car-found pipelines read it with firstOrError, which takes the
     * current list or waits for the first one to be accepted.
     */
    val carDatasRelay = BehaviorRelay.create<List<CarData>>()

    /**
     * Created on first use, once the activity instance it wraps exists.
     */
    internal val rxPermissions by lazy { RxPermissions(mapActivity) }
    /**
     * System location service, fetched lazily and used by requestLocation and onStop.
     */
    internal val locationManager by lazy {
        mapActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    /**
     * The same instance is passed to requestLocationUpdates and to removeUpdates. onStop can only
     * unregister the updates if it passes this same object. Its callbacks do nothing here.
     */
    internal val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }
    }
    /**
     * Read through the presenter on each access rather than cached, so it always follows the
     * repository the presenter currently holds.
     */
    private val sessionRepository: SessionRepository get() = mapActivity.mapPresenter.sessionRepository
    /**
     * These three are resolved lazily through their provider objects on first access.
     */
    private val brandingDataRepository: BrandingDataRepository by lazy(BrandingDataRepositoryProvider)
    private val mobileServices: MobileServices by lazy(MobileServicesProvider)
    private val configRepository: ConfigRepository by lazy(ConfigRepositoryProvider)

    /**
     * Assigned in onCreate and read in onStart. Reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hasLocation: Observable<Permission>

    /**
     * Owns the relays whose combined value decides the toolbar title. It is created with this
     * instance, so its relays exist before onCreate subscribes to them.
     */
    private val toolbarStateManager = ToolbarStateManager()
    /**
     * Hold the running one-second timers so that a restart can dispose the previous one. Null
     * means no timer of that kind is running.
     */
    private var freeBookTimerDisposable: Disposable? = null
    private var inspectionTimerDisposable: Disposable? = null
    /**
     * Last control state given to setToolbarTotalCost. It is reused when that method is called
     * without a state.
     */
    private var oldState: ControlState? = null

    /**
     * RxJava 2 relays cannot carry null, so nullable values are wrapped in NullableWrapper before
     * they are accepted. A wrapped null clears that slot in the toolbar state combination.
     */
    private fun <T> BehaviorRelay<NullableWrapper<T>>.accept(value: T?) = accept(NullableWrapper(value))

    /**
     * The cast selects the nullable accept overload above instead of the relay's own accept, so
     * the relay receives a wrapper that holds null.
     */
    private fun <T> BehaviorRelay<NullableWrapper<T>>.acceptNull() = accept(null as T?)

    /**
     * Boolean resource, read once. setButtonNeutral uses it to choose the text color.
     */
    private val vezuha by lazy { mapActivity.resources.getBoolean(R.bool.vezuha) }

    /**
     * The bottom sheet must already be attached. The work runs once, on the next layout pass, when
     * the real heights are known.
     */
    fun setUpImageCar() {
        mapActivity._BottomSheet!!.addOneShotGlobalLayoutListener({
            val bigbox = mapActivity.findViewById<View>(R.id.include_card)
            // The card is resized to the sheet height minus its own current height and pinned to
            // the bottom. For a sheet of 800 px and a card of 300 px, the new height is 500 px.
            val height = mapActivity._BottomSheet.height - bigbox.height
            bigbox.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height,
                Gravity.BOTTOM
            )
        })
    }

    /**
     * Each support channel is shown, and given a click handler, only when its configuration is
     * present. The assembled view is then shown as a dialog tagged contactsDialog.
     */
    fun setupHelpDialogView(helpDialogView: View) {
        val books = helpDialogView.findViewById<View>(R.id.faq)
        // The help link needs both the resource flag and a non-empty help URL from branding. The
        // click handler reads the URL again, so it uses the branding that is current when the user
        // taps.
        if (mapActivity.resources.getBoolean(R.bool.showHelpLinkInSupportDialog)) {
            val helpUrl = mapActivity.mBrandingInfo?.links?.helpUrl
            if (!TextUtils.isEmpty(helpUrl)) {
                books.visibility = View.VISIBLE
                books.setOnClickListener {
                    mapActivity.mBrandingInfo?.links?.helpUrl?.let {
                        KotlinUtils.openUri(mapActivity, it)
                    }
                }
            } else {
                books.visibility = View.GONE
            }
        } else {
            books.visibility = View.GONE
        }
        val chatLayout = helpDialogView.findViewById<View>(R.id.chat_with_support)
        // The chat entry appears only when branding explicitly enables it, so a null branding or
        // null settings hides it. If createChatIntent returns null, the click does nothing.
        if (mapActivity.mBrandingInfo?.settings?.isSupportChatAvailable == true) {
            chatLayout.visibility = View.VISIBLE
            chatLayout.setOnClickListener {
                val brandingInfo = mapActivity.mBrandingInfo
                val name = brandingInfo?.company?.name
                val image = brandingInfo?.links?.splashImage
                mapActivity.createChatIntent(name, image)?.let {
                    mapActivity.startActivity(it)
                }
            }
        } else {
            chatLayout.visibility = View.GONE
        }
        val telegramChat = helpDialogView.findViewById<View>(R.id.telegram_chat)
        // The Telegram and Viber chat links come from string resources, and an empty string hides
        // the entry.
        val telegramChatUrl = mapActivity.resources.getString(R.string.telegram_chat_url)
        if (!TextUtils.isEmpty(telegramChatUrl)) {
            telegramChat.visibility = View.VISIBLE
            telegramChat.visibility = View.VISIBLE
            telegramChat.setOnClickListener {
                KotlinUtils.openUri(mapActivity, telegramChatUrl)
            }
        } else {
            telegramChat.visibility = View.GONE
        }
        val viberChat = helpDialogView.findViewById<View>(R.id.viber_chat)
        val viberChatUrl = mapActivity.resources.getString(R.string.viber_chat_url)
        if (!TextUtils.isEmpty(viberChatUrl)) {
            viberChat.visibility = View.VISIBLE
            viberChat.visibility = View.VISIBLE
            viberChat.setOnClickListener {
                KotlinUtils.openUri(mapActivity, viberChatUrl)
            }
        } else {
            viberChat.visibility = View.GONE
        }
        // Builds a view intent for the uri, or null when no app can open it
        val createIntent: Function1<String, Intent?> = {
            Intent(Intent.ACTION_VIEW, Uri.parse(it))
                .takeIf { intent -> intent.resolveActivity(mapActivity.packageManager) != null }
        }
        // The entry shows only when the resource is non-empty and an installed app resolves the
        // built intent. The let that attaches the listener returns Unit, which is never null, so
        // the elvis branch runs only when the id is empty or no app handles the link, and then it
        // hides the entry.
        val viberWithSupport = helpDialogView.findViewById<View>(R.id.viber_with_support)
        mapActivity.resources.getString(R.string.support_viber).takeIf { !it.isEmpty() }?.let {
            createIntent("viber://chat?number=$it")
        }?.let { intent ->
            viberWithSupport.visibility = View.VISIBLE
            viberWithSupport.setOnClickListener {
                mapActivity.startActivity(intent)
            }
        } ?: viberWithSupport.run {
            visibility = View.GONE
        }
        // Follows the same rule as the Viber entry: a non-empty number and a resolvable intent,
        // otherwise the entry is hidden.
        val whatsappWithSupport = helpDialogView.findViewById<View>(R.id.whatsapp_with_support)
        mapActivity.resources.getString(R.string.support_whatsapp).takeIf { !it.isEmpty() }?.let {
            createIntent("whatsapp://send?phone=$it")
        }?.let { intent ->
            whatsappWithSupport.visibility = View.VISIBLE
            whatsappWithSupport.setOnClickListener {
                mapActivity.startActivity(intent)
            }
        } ?: whatsappWithSupport.run {
            visibility = View.GONE
        }
        val telegramWithSupport = helpDialogView.findViewById<View>(R.id.telegram_with_support)
        // Unlike the Viber and WhatsApp entries, this one is shown without checking that an app
        // can handle the link.
        val telegramId = mapActivity.resources.getString(R.string.support_telegram)
        if (!TextUtils.isEmpty(telegramId)) {
            telegramWithSupport.visibility = View.VISIBLE
            telegramWithSupport.setOnClickListener {
                KotlinUtils.openUri(mapActivity, "tg://resolve?domain=$telegramId")
            }
        } else {
            telegramWithSupport.visibility = View.GONE
        }
        val callSupport = helpDialogView.findViewById<View>(R.id.call_support)
        // The title is filled from branding only when branding is loaded. Otherwise the layout's
        // own text stays.
        if (mapActivity.mBrandingInfo != null) {
            val phoneNumber = callSupport.findViewById<TextView>(R.id.call_support_title)
            phoneNumber.text = mapActivity.mBrandingInfo!!.company.phoneNumber
        }
        // The number is read from branding again at click time. If no app handles the tel uri, the
        // ActivityNotFoundException is caught and logged, so the dialog stays open.
        callSupport.setOnClickListener {
            try {
                KotlinUtils.openUri(mapActivity, "tel:" + mapActivity.mBrandingInfo?.company?.phoneNumber)
            } catch (e: ActivityNotFoundException) {
                Log.e("lanvavex", "No app to handle phone call")
            }
        }
        val email = helpDialogView.findViewById<View>(R.id.send_email)
        // When the flag is false, the email entry is hidden and gets no listener.
        if (mapActivity.resources.getBoolean(R.bool.showHelpEmail)) {
            email.setOnClickListener {
                mapActivity.requestFeedback()
            }
        } else {
            email.visibility = View.GONE
        }
        // The title resource depends on the anytime_kz flag. The dialog has only a close button
        // and is shown immediately.
        DialogAndroidAlert.getDialogAlertAndroidView(
            mapActivity.getString(if (mapActivity.resources.getBoolean(R.bool.anytime_kz)) R.string.nav_menu_contacts else R.string.help_dialog_title),
            helpDialogView,
            null,
            mapActivity.getString(
                R.string.close
            ),
            null
        )
            .show(mapActivity.supportFragmentManager, "contactsDialog")
    }

    /**
     * Signals map readiness to mapReadyRelay. The permission forwarding in onCreate and the zoom
     * and my-location wiring in onStart wait on it.
     */
    fun onMapReady() {
        mapReadyRelay.accept(Unit)
    }

    /**
     * Needs a logged-in session, because userData is asserted non-null. Returns the dialog without
     * showing it, so the caller must show it.
     */
    @SuppressLint("InflateParams")
    fun showBookDialog(freeBookMinutes: Int): DialogFragment {
        val session = Injector.getInstance().provideSessionComponent()
        val userData = session.getSessionRepository().userData!!
        val organizations = userData.allowedOrganizations
        // The agreement dialog is used when the resource flag is set and the access level does not
        // contain Technician. Confirming books with no car id, and the second action opens the
        // contract URL when it is not blank.
        val dialog: DialogFragment = if (mapActivity.resources.getBoolean(
                R.bool.use_dialog_with_agreement
            ) && !userData.accessLevel.contains("Technician")
        ) {
            DialogWithAgreement.getDialog({ bookCarClick(null) }, {
                mapActivity.mBrandingInfo?.links?.contractUrl?.takeIf { it.isNotBlank() }
                    ?.let { KotlinUtils.openUri(mapActivity, it) }
            }, freeBookMinutes)
        } else {
            // Without allowed organizations, a plain confirmation is used; with any, the corporate
            // trip dialog receives them instead. The confirmation text has its literal 20 replaced
            // by free booking minutes. These come from the user's seconds, else the branding
            // seconds, else 0, divided by 60 with integer division, so 900 seconds gives 15 and 90
            // gives 1.
            if (organizations.isEmpty()) DialogAndroidAlert.getDialogAlertAndroid(
                mapActivity.getString(R.string.car_booking_confirmation)
                    .replace(
                        "20",
                        ((userData.freeBookSeconds ?: mapActivity.mBrandingInfo?.settings?.freeBookSeconds
                            ?: 0L) / 60).toString()
                    ),
                mapActivity.getString(R.string.book_the_car_now),
                mapActivity.getString(R.string.cancel),
                object : DelegateDialogAndroid {
                    override fun onSuccess() {
                        bookCarClick(null)
                    }

                    override fun onCancel() {
                    }
                }
            ) else
                CorporateTripDialogFragment.newInstance(organizations)
        }
        return dialog
    }

    /**
     * Logs the booking analytics event before handing off to the presenter. A null carId is passed
     * through unchanged.
     */
    fun bookCarClick(carId: String?) {
        Analytics.event(Analytics.AnalyticsEvent.ride_book_sent, "", 0)
        mapActivity.mapPresenter.onBookCarClick(carId)
    }

    /**
     * Null data gives PREVIEW. Data with no order, or an order with no state, gives FREE.
     * Otherwise the order state's own toControlState mapping is used.
     */
    internal fun getControlState(data: UserData?): ControlState {
        return if (data != null) {
            data
                .order
                ?.state
                ?.toControlState()
                ?: ControlState.FREE
        } else {
            ControlState.PREVIEW
        }
    }

    /**
     * Must run once before onStart, because it assigns hasLocation. It returns the activity
     * through apply. Stored subscriptions go to createDisposable, except the permission
     * forwarding, which goes to startDisposable.
     */
    fun onCreate() = mapActivity.apply {
        // requestEach emits one Permission per requested name, and only granted location
        // permissions pass the filter. share lets the subscribers in onCreate and onStart use one
        // upstream request while any of them is subscribed.
        hasLocation = rxPermissions
            .requestEach(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
            .filter { it.name.startsWith("android.permission.ACCESS_") && it.granted }
            .share()

        // Waits for both a granted location permission and map readiness, then reports the grant
        // to the activity's own permission-result callback. Each later permission or map-ready
        // emission repeats the call.
        Observables.combineLatest(hasLocation, mapReadyRelay)
            .subscribe({
                val name = it.first.name
                if (name.startsWith("android.permission.ACCESS_")) {
                    mapActivity.onRequestPermissionsResult(
                        1002,
                        arrayOf(name),
                        intArrayOf(if (it.first.granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
                    )
                }
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
            .addTo(startDisposable)

        // Camera permission gates the QR scan. switchMap drops a permission request or scan still
        // in flight when the button is clicked again. A denial shows a toast and ends the chain
        // for that click.
        findViewById<Button>(R.id.mapQrButton).loggedClicks()
            .switchMap { rxPermissions.request(Manifest.permission.CAMERA) }
            .doOnNext {
                if (!it) {
                    mapActivity.showToast(R.string.qr_permission_denied)
                }
            }
            .filter { it }
            .switchMap {
                mapActivity.mapPresenter.onQrScannerRequest()
            }
            .filter { !it.isNullOrEmpty() }
            .switchMapSingle { mapActivity.postQrCodeSingle(it) }
            .subscribe({
                // The server result is handled in this order: an existing order in book-online
                // mode, then a known status code, then an error text, and only then the
                // confirmation dialog chosen by mode.
                val mode = mapActivity.mBrandingInfo?.get_mode()
                val userData = mapActivity.sessionRepository.userData
                // In book-online mode, an existing current order ends handling with a toast before
                // the status is examined.
                if (mode == BrandingInfo.MODE_BOOKONLINE && userData != null && userData.currentOrder != null) {
                    mapActivity.showToast(R.string.already_booked)
                } else {
                    val status = it.status
                    // Status 0 is the only listed code that can go on to a booking; every other
                    // listed code ends with its toast. A status outside the list, or a null
                    // status, falls through to the error check below.
                    if (status != null) {
                        when (status) {
                            "0" -> {
                                // Status 0 logs the booking event in every mode except
                                // BOOKPARKRENT and EVROCARSHARE.
                                if (mode != BrandingInfo.MODE_BOOKPARKRENT && mode != BrandingInfo.MODE_EVROCARSHARE) {
                                    Analytics.event(Analytics.AnalyticsEvent.ride_book_sent, "", 0)
                                }
                                // A positive usedCarQR opens the booking confirmation; otherwise
                                // the scanned command and park id go to the presenter. Both paths
                                // return, so status 0 never reaches the error check.
                                if (it.usedCarQR > 0) {
                                    mapActivity.showConfirmDialog(
                                        MapActivity.CONFIRM_CODE_BOOK,
                                        0,
                                        mapActivity.mBrandingInfo?.settings?.freeBookMinutes ?: 0
                                    )
                                    return@subscribe
                                }
                                mapActivity.mapPresenter.onProcessLinkCommand(
                                    it.commandQR,
                                    it.parkIdQR
                                )

                                return@subscribe
                            }
                            "1" -> {
                                mapActivity.showToast(getString(R.string.wrong_qr_code))
                                return@subscribe
                            }
                            "2" -> {
                                mapActivity.showToast(getString(R.string.empty_qr_code))
                                return@subscribe
                            }
                            "3" -> {
                                mapActivity.showToast(getString(R.string.wrong_qr_code))
                                return@subscribe
                            }
                            "-1" -> {
                                mapActivity.showToast(getString(R.string.need_enter_account))
                                return@subscribe
                            }
                            "-2" -> {
                                mapActivity.showToast(getString(R.string.car_docked))
                                return@subscribe
                            }
                            "-3" -> {
                                mapActivity.showToast(getString(R.string.car_not_driving))
                                return@subscribe
                            }
                            "-4" -> {
                                mapActivity.showToast(getString(R.string.rent_already_started))
                                return@subscribe
                            }
                            "-5" -> {
                                mapActivity.showToast(getString(R.string.need_to_book))
                                return@subscribe
                            }
                            "-6" -> {
                                mapActivity.showToast(getString(R.string.incorrect_port_number))
                                return@subscribe
                            }
                        }
                    }
                    // The error need_account is mapped to a localized toast. Any other non-empty
                    // error text is shown as it is.
                    if (!TextUtils.isEmpty(it.error)) {
                        if ("need_account" == it.error) {
                            mapActivity.showToast(getString(R.string.need_enter_account))
                            return@subscribe
                        }
                        mapActivity.showToast(it.error)
                        return@subscribe
                    }
                    // Reached only when no listed status matched and there is no error. The two
                    // rent modes log ride_allowed with the car id and open the rent confirmation.
                    // Every other mode logs a booking success and opens the booking confirmation.
                    if (mode == BrandingInfo.MODE_BOOKPARKRENT || mode == BrandingInfo.MODE_EVROCARSHARE) {
                        Analytics.event(
                            Analytics.AnalyticsEvent.ride_allowed,
                            it.carid, 0
                        )
                        mapActivity.showConfirmDialog(
                            MapActivity.CONFIRM_CODE_RENT,
                            0,
                            mapActivity.mBrandingInfo?.settings?.freeBookMinutes ?: 0
                        )
                    } else {
                        Analytics.event(
                            Analytics.AnalyticsEvent.ride_book_success,
                            "", 0
                        )
                        mapActivity.showConfirmDialog(
                            MapActivity.CONFIRM_CODE_BOOK,
                            0,
                            mapActivity.mBrandingInfo?.settings?.freeBookMinutes ?: 0
                        )
                    }
                }
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
            .addTo(createDisposable)

        // A second QR button builds a chain of the same shape, with each stage supplied as a
        // separate object.
        findViewById<View>(R.id.qr_fab2).loggedClicks()
            .switchMap { rxPermissions.request(Manifest.permission.CAMERA) }
            .doOnNext(CameraDeniedToast(mapActivity))
            .filter(CameraPermissionGrantedPredicate)
            .switchMap(StartQrScan(mapActivity))
            .filter(QrResultOkPredicate)
            .switchMapSingle(RentByScannedQr(mapActivity))
            .subscribe(RentByQrResultConsumer(mapActivity, mapActivityKt), QrErrorLogger)
            .addTo(createDisposable)

        // Fine location permission gates the radar. flatMap lets each granted click start its own
        // request without cancelling earlier ones, and only a non-empty result is shown in a
        // dialog.
        findViewById<ImageButton>(R.id.mainRadarImage).loggedClicks()
            .switchMap { rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION) }
            .filter { it }
            .flatMap {
                mapActivity.mapPresenter.onCarRadarRequest()
            }
            .filter { !it.isNullOrEmpty() }
            .subscribe({
                mapActivity.showResultDialog(it)
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
            .addTo(createDisposable)

        // Each click opens the navigation drawer from the left edge.
        findViewById<ImageButton>(R.id.button_drawer).loggedClicks()
            .subscribe({
                mapActivity._DrawerLayout.openDrawer(Gravity.LEFT)
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })

        // Holds the previous user across emissions for the bank-card check. It is updated only
        // when an emission carries a user.
        var oldUserData: UserData? = null
        // distinctUntilChanged drops repeats of equal session data, so the bank-card dialog and
        // the JS calls run once per change. Handling runs on the main thread.
        mapActivity.sessionRepository.observable
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sessionData ->
                val userData = sessionData.value?.user
                        ?: return@subscribe
                // The card-added dialog shows when the previous emission had no card and this one
                // has a card.
                if (oldUserData?.hasBankCard == false && userData.hasBankCard) {
                    mapActivity.showResultDialog(
                        getString(R.string.you_have_successfully_added_a_bank_card)
                    )
                }
                // Updated after the check, so the next emission compares against this one. A null
                // previous value, as on the first emission, never triggers the dialog.
                oldUserData = userData
                // Each emission sends exactly two calls to the JS interface. The first depends on
                // whether the access level contains Tester, the second on whether it contains
                // Technician.
                val accessLevel = userData.accessLevel
                if (accessLevel.contains("Tester")) {
                    jsInterface.callFromJS(JSInterface.CALL_FROM_JS_TESTER_DEBUG, "")
                } else {
                    jsInterface.callFromJS(JSInterface.CALL_FROM_JS_TESTER_RELEASE, "")
                }
                if (accessLevel.contains("Technician")) {
                    jsInterface.callFromJS(JSInterface.CALL_FROM_JS_TECHKNICIAN_CLICK_ON_CAR, "")
                } else {
                    jsInterface.callFromJS(JSInterface.CALL_FROM_JS_DRIVER_CLICK_ON_CAR, "")
                }
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) }).addTo(createDisposable)

        // Car-found pushes come from the Firebase push service when GMS is available, otherwise
        // from the Huawei one. The two branches do the same work.
        if (mobileServices.isGmsAvailable()) {
            LanvavexFirebaseMessagingService.carFoundRelay
                .doOnNext {
                    // The toast, and later the car card, are shown only while the activity is
                    // neither finishing nor destroyed, because the relay can emit at any time.
                    if (!mapActivity.isFinishing && !mapActivity.isDestroyed()) {
                        mapActivity.showToast(getString(R.string.car_found_notification))
                    }
                }
                .switchMap { carId ->
                    carDatasRelay.firstOrError().map {
                        // The id must parse as a Long and exist in the latest car list. Otherwise
                        // the error is logged and this push is skipped. firstOrError takes the
                        // current list, or waits for the first one.
                        val id = carId.toLong()
                        // Converting to Long and back to String ignores leading zeros, so a pushed
                        // 0042 matches a car whose id is 42.
                        it.find { carData -> carData.id == id.toString() }
                            ?: throw GuidNotFoundException("carId: $carId, data: $it")
                    }.toObservable()
                        .doOnError { e -> Log.e("MapActivityKt", e.localizedMessage, e) }
                        .onErrorResumeNext(Observable.empty<CarData>())
                }
                .subscribe({
                    // Through switchMap, a newer push cancels a lookup that is still waiting for
                    // the car list. A found car is passed to onNearCarClick.
                    if (!mapActivity.isFinishing && !mapActivity.isDestroyed()) {
                        mapActivity.onNearCarClick(it)
                    }
                }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
                .addTo(createDisposable)
        } else {
            LanvavexHuaweiPushService.carFoundRelay
                .doOnNext {
                    if (!mapActivity.isFinishing && !mapActivity.isDestroyed()) {
                        mapActivity.showToast(getString(R.string.car_found_notification))
                    }
                }
                .switchMap { carId ->
                    carDatasRelay.firstOrError().map {
                        // A non-numeric id throws NumberFormatException here. onErrorResumeNext
                        // drops it in the same way as a missing car.
                        val id = carId.toLong()
                        it.find { carData -> carData.id == id.toString() }
                            ?: throw GuidNotFoundException("carId: $carId, data: $it")
                    }.toObservable()
                        .doOnError { e -> Log.e("MapActivityKt", e.localizedMessage, e) }
                        .onErrorResumeNext(Observable.empty<CarData>())
                }
                .subscribe({
                    if (!mapActivity.isFinishing && !mapActivity.isDestroyed()) {
                        mapActivity.onNearCarClick(it)
                    }
                }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
                .addTo(createDisposable)
        }
        // Runs on every session emission, with no distinctUntilChanged, so an active free-book
        // timer is restarted from the order's current stateDuration each time. Every path that
        // does not start the timer hides it.
        sessionRepository.observable.observeOn(AndroidSchedulers.mainThread()).subscribe({
            val order = it.value?.user?.order
            if (it.value?.user?.order?.state == OrderState.Book) {
                // The timer needs a booked order that is still inside its free period.
                // stateDuration must be below the order's free seconds, else the branding default,
                // else 0, and a limit of 0 never passes.
                if (order != null && order.stateDuration < (order.freeBookSeconds
                        ?: brandingDataRepository.cachedBrandingInfo?.settings?.freeBookSeconds
                        ?: 0L)
                ) {
                    // Free booking is only shown for a zero rate
                    val price = order.rate?.replace(".", "")?.replace(",", "")?.replace("0", "")
                    // Stripping dots, commas and zeros leaves an empty string only for a zero
                    // rate. For example, 0.00 becomes empty and 1.50 becomes 15. A null rate never
                    // starts the timer.
                    if (price != null && price.isEmpty()) {
                        startFreeBookTimer(it.value!!.user!!.order!!)
                        return@subscribe
                    }
                }
            }
            hideFreeBookTimer()
        }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) }).addTo(createDisposable)
        // Scoped so that lastShowedok belongs to this one subscription.
        run {
            var lastShowedok = true
            // It runs setupOrderState itself, then the controls of the order state and the support chat.
            val sessionBrandingConsumer = SessionBrandingConsumer(mapActivity, Ref.BooleanRef().apply { element = true }, this@MapActivityKt)
            // Emits once a non-null session value and a non-null branding both exist, and again
            // whenever either changes. Handling runs on the main thread.
            Observables.combineLatest(
                sessionRepository.observable
                    .mapNotNull { it.value },
                brandingDataRepository.observable.mapNotNull()
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // lastShowedok goes back to true when there is no user. It becomes false the
                    // first time a user without a bank card and without an initiated debt payment
                    // is seen.
                    val userData = it.first.user
                    if (userData == null) {
                        lastShowedok = true
                    } else if (!userData.hasBankCard && lastShowedok && !userData.isDebtPaymentInitiated) {
                        lastShowedok = false
                    }
                    sessionBrandingConsumer.accept(it)
                }
                .addTo(createDisposable)
        }

        // Renders the toolbar title again whenever branding or the chosen toolbar state changes.
        // Both inputs have a value before the first render.
        Observables.combineLatest(
            brandingDataRepository.observable
                .mapNotNull(),
            toolbarStateManager.toolbarState
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                setToolbarTitle(it.second, it.first)
            }
            .addTo(createDisposable)
    }

    /**
     * The radar and insurance buttons show only for a logged-in user without an order, and only
     * when branding enables the matching feature. Otherwise they are removed from layout.
     */
    fun setBrandingInfo(brandingInfo: BrandingInfo) = mapActivity.apply {
        findViewById<ImageButton>(R.id.mainRadarImage).visibility =
            if (sessionRepository.isLoggedIn && brandingInfo.settings.carRadar.enabled && !sessionRepository.hasOrder()) View.VISIBLE
            else View.GONE
        findViewById<ImageView>(R.id.button_ensurance).visibility =
            if (sessionRepository.isLoggedIn && brandingInfo.settings.isInsuranceEnabled && !sessionRepository.hasOrder()) View.VISIBLE
            else View.GONE
    }

    /**
     * Tries the gps provider first. If it is disabled, or registering throws, it falls back to the
     * network provider when that one is enabled. With neither provider, nothing is registered.
     */
    internal fun requestLocation() {
        val check = { provider: String ->
            locationManager.isProviderEnabled(provider)
        }
        // A minimum time of zero and a minimum distance of zero ask for every update the provider
        // produces.
        val gps = { provider: String ->
            locationManager.requestLocationUpdates(provider, 0, 0F, locationListener)
        }
        val fallback = {
            if (check(LocationManager.NETWORK_PROVIDER)) {
                gps(LocationManager.NETWORK_PROVIDER)
            }
        }
        // Any Throwable from registering, such as a SecurityException when permission is missing,
        // leads to the fallback instead of propagating.
        if (check("gps")) {
            try {
                gps("gps")
            } catch (e: Throwable) {
                fallback()
            }
        } else {
            fallback()
        }
    }

    /**
     * Subscribes to mapReadyRelay again on each start. Because the relay replays its value, zoom
     * and button wiring happen at once when the map is already ready.
     */
    fun onStart() {
        mapActivity.apply {
            startDisposable += mapReadyRelay.subscribe({
                fragmentZoom()
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
            // Once the map is ready, the my-location button shows and asks for location.
            startDisposable += mapReadyRelay.subscribe(MyLocationButtonWiring(this, this@MapActivityKt), MapReadyErrorLogger)

            // toList waits until hasLocation completes, then requests location if any collected
            // permission was granted.
            hasLocation.toList().filter { it.any { permission -> permission.granted } }
                .subscribe({
                    requestLocation()
                }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
                .addTo(startDisposable)
        }
    }

    /**
     * Stops the updates started by requestLocation by passing the same listener.
     */
    fun onStop() = locationManager.removeUpdates(locationListener)

    // confirmCode: 0 book, 1 rent, 2 park, 3 finish rent, 4 finish booking
    fun showConfirmDialog(
        confirmCode: Int,
        bluetoothFlag: Int,
        freeBookMinutes: Int = 0
    ) {
        // confirmBluetoothButton is lazy, so the bluetooth fragment is created only when a rent or
        // park confirmation gets a non-zero bluetoothFlag.
        mapActivity.apply {
            val confirmBluetoothButton by lazy {
                // Acts only on RESULT_OK and routes by the confirmCode of this call. Book and rent
                // take the guid from the dialog, rent also takes the car condition, 2 opens the
                // park photo dialog and 3 finishes the rent.
                val dialogResultListener = DialogResultListener { dialog, result ->
                    if (result == Activity.RESULT_OK) {
                        when (confirmCode) {
                            MapActivity.CONFIRM_CODE_BOOK -> bookCarClick(dialog.getGuid())
                            MapActivity.CONFIRM_CODE_RENT -> rentCarClick(
                                dialog.getGuid(),
                                dialog.getCarCondition()
                            )
                            2 -> showPhotoDialog(true,
                                    mapPresenter.brandingInfo.settings.minPhotoCountOnPark) { jsInterface.callFromJS(JSInterface.CALL_FROM_JS_PARK_CAR, "") }
                            3 -> finishRentCarClick()
                        }
                    }
                }
                // The new fragment is stored in the activity and registered through
                // BluetoothFragment.setBluetoothFragment. The button then reads it back through
                // getBluetoothFragment.
                bluetoothFragment = Injector.getInstance().provideSessionComponent()
                    .getFragmentComponent()
                    .bluetoothFragmentFactory()
                    .create(dialogResultListener, confirmCode)
                BluetoothFragment.setBluetoothFragment(bluetoothFragment)
                val bluetoothButton =
                    CarBluetoothControlButton(mapActivity, null, BluetoothFragment.getBluetoothFragment())
                bluetoothButton.setBluetoothFlag(bluetoothFlag)
                bluetoothButton.setDialogResultListener(dialogResultListener)
                bluetoothButton
            }
            when (confirmCode) {
                MapActivity.CONFIRM_CODE_BOOK -> {
                    // Booking needs a login, so a logged-out user is sent to the login screen
                    // instead.
                    if (!sessionRepository.isLoggedIn) {
                        showLoginScreen()
                    } else
                        mapActivityKt.showBookDialog(freeBookMinutes).show(supportFragmentManager, "DialogFragment")
                }
                // The plain confirmation calls rentCarClick with no arguments. The bluetooth
                // button, added when bluetoothFlag is non-zero, rents through the result listener
                // with the dialog's guid and car condition.
                MapActivity.CONFIRM_CODE_RENT -> {
                    val alert = DialogAndroidAlert.getDialogAlertAndroid(
                        getString(R.string.car_rent_confirmation),
                        getString(R.string.yes),
                        getString(R.string.cancel),
                        object : DelegateDialogAndroid {
                            override fun onSuccess() {
                                rentCarClick()
                            }

                            override fun onCancel() {
                            }
                        })
                    if (bluetoothFlag != 0) {
                        alert.setCustomView(confirmBluetoothButton)
                    }
                    alert.show(supportFragmentManager, "DialogFragment")
                }
                // Parking asks for photos when the config says so, and the commit then makes the
                // park JS call. Otherwise it shows a plain confirmation, with a bluetooth button
                // when bluetoothFlag is non-zero.
                2 -> {
                    val showPhotos =
                        mapPresenter.configRepository.askForPhotosOnPark
                    if (showPhotos) {
                        showPhotoDialog(true,
                                mapPresenter.brandingInfo.settings.minPhotoCountOnPark,
                                object : Function0<Unit> {
                                    override fun invoke() {
                                        jsInterface.callFromJS(
                                            JSInterface.CALL_FROM_JS_PARK_CAR,
                                            ""
                                        )
                                    }
                                })
                    } else {
                        val alert = DialogAndroidAlert.getDialogAlertAndroid(
                                getString(R.string.car_park_confirmation),
                                getString(R.string.yes),
                                getString(R.string.cancel),
                                object : DelegateDialogAndroid {
                                    override fun onSuccess() {
                                        parkCarClick()
                                    }

                                    override fun onCancel() {
                                    }
                                }
                        )
                        if (bluetoothFlag != 0) {
                            alert.setCustomView(confirmBluetoothButton)
                        }
                        alert.show(supportFragmentManager, "DialogFragment")
                    }
                }
                // Finishing a rent first warns about remaining ticket time when the car ticket has
                // a positive number of days, hours or minutes, and only then shows the photo
                // dialog. Without such time, the photo dialog opens at once.
                3 -> {
                    Analytics.event(Analytics.AnalyticsEvent.ride_finishrent_tap, "", 0)

                    // o opens the finish-rent photo dialog. Its commit asks the presenter to
                    // finish the rental, then refreshes the session. If that refresh succeeds and
                    // the car is parked, it offers the rent confirmation again.
                    val o = { _: Boolean ->
                        showPhotoDialog(
                            false,
                            mapPresenter.brandingInfo.settings.minPhotoCountOnFinishOrder,
                            object : Function0<Unit> {
                                override fun invoke() {
                                    mapPresenter.finishRental(object : DelegateDialogAndroid {
                                        override fun onSuccess() {
                                            sessionRepository.actualizeSessionData {
                                                if (it is ActualizeSessionResult.Success
                                                    && mapPresenter.sessionRepository.isParked()
                                                ) {
                                                    mapActivityKt.showConfirmDialog(
                                                        MapActivity.CONFIRM_CODE_RENT,
                                                        0,
                                                        mapPresenter.brandingInfo.settings.freeBookMinutes
                                                    )
                                                }
                                            }
                                        }

                                        override fun onCancel() {}
                                    })
                                }
                            })
                    }
                    val carData: CarTicketData? = mapPresenter.sessionRepository.userData?.carTicket
                    val validFor = carData?.validFor
                    if (validFor != null && listOf(
                            validFor.days,
                            validFor.hours,
                            validFor.minutes
                        ).any { it > 0 }
                    ) {
                        // Returns null for a count of 0 or less, so that unit is left out. The
                        // plural resource is used when count mod 100 is 11 to 19, or count mod 10
                        // is 0 or above 4. So 1, 3, 21 and 22 take the singular resource, and 5,
                        // 12 and 20 take the plural one.
                        val format = format@{ count: Int, singular: Int, plural: Int ->
                            if (count <= 0) return@format null
                            val word = getString(
                                if (count % 100 in 11..19
                                    || count % 10 == 0
                                    || (count % 10 > 4)
                                ) plural else singular
                            )
                            "$count $word"
                        }

                        // Days are folded into hours. For example, 1 day, 2 hours and 5 minutes
                        // give 26 hours and 5 minutes, joined by a comma, while 0 hours and 30
                        // minutes give only the minutes part.
                        val time =
                            listOfNotNull(
                                format(
                                    validFor.days * 24 + validFor.hours,
                                    R.string.hour,
                                    R.string.hours
                                ),
                                format(
                                    validFor.minutes,
                                    R.string.minute,
                                    R.string.minutes
                                )
                            ).joinToString(", ")

                        // The message is parsed as HTML. Confirming continues to the photo dialog,
                        // and cancelling ends the flow.
                        DialogAndroidAlert.getDialogAlertAndroid(
                                Html.fromHtml(getString(R.string.finishRentTime, time)),
                                getString(R.string.finishRentDialog),
                                getString(R.string.cancel),
                                object : DelegateDialogAndroid {
                                    override fun onSuccess() {
                                        o(true)
                                    }

                                    override fun onCancel() {}
                                },
                                null,
                                resources.getBoolean(R.bool.useColoredNegativeButton)
                        ).show(supportFragmentManager, "askAboutRemainingRentTime")
                    } else
                        o(false)
                }
                // Cancelling a booking asks once, then calls the presenter.
                4 -> {
                    DialogAndroidAlert.getDialogAlertAndroid(
                            getString(R.string.are_you_really_want_to_finish_book),
                            getString(R.string.yes),
                            getString(R.string.cancel),
                            object : DelegateDialogAndroid {
                                override fun onSuccess() {
                                    mapPresenter.onCancelBookClick()
                                }

                                override fun onCancel() {}
                            },
                            null,
                            resources.getBoolean(R.bool.useColoredNegativeButton)
                    ).show(supportFragmentManager, "DialogFragment")
                }
                else -> throw IllegalArgumentException("Unexpected or unhandled confirm code")
            }
        }
    }

    /**
     * Builds and shows the damage photo dialog. photosNeeded selects the park texts and minimum;
     * otherwise the finish-rent ones are used. commitListener runs from the callback given to
     * finishRentCarClick, just before the dialog is dismissed.
     */
    internal fun showPhotoDialog(
            photosNeeded: Boolean,
            minCount: Int,
            commitListener: Function0<Unit>
    ) {
        mapActivity.apply {
            val dialogButtonsListener = object : DialogAction {
                override fun finishRentDialog() {
                    jsInterface.callFromJS(JSInterface.CALL_FROM_JS_CLOSE_PHOTO_DIALOG, "")
                }

                override fun takePhotoButtonClick(enabled: Boolean) {
                    if (enabled) {
                        takePhotoClick()
                    }
                }

                override fun finishRentClick(onSucessListener: Function0<Unit>) {
                    finishRentCarClick(minCount, true, onSucessListener)
                }
            }
            // Photos are cleared first, so each dialog starts with an empty set. The count on the
            // button is read from this same list.
            mapPresenter.mDamagePhotos.clear()
            val layout =
                LanvaVexLayoutInflater.from(mapActivity).inflate(R.layout.finish_rent_dialog_new, null)
            val dialogTitle = layout.findViewById<TextView>(R.id.finishRentTitle)
            dialogTitle.text =
                if (photosNeeded) TranslationTable.getString(R.string.parkButton) else TranslationTable.getString(R.string.finish_rent_end)
            val message = layout.findViewById<TextView>(R.id.message)
            val messageText = TranslationTable.getString(
                if (photosNeeded) R.string.park_car_photo_dialog
                else R.string.are_you_really_want_to_finish_rent
            )
            message.text = messageText
            // The alternate photo layout is hidden and the grid layout is shown. The hidden layout
            // still gets a click listener below.
            val carPhotoLayoutL = layout.findViewById<View>(R.id.car_photo_layout_l)
            carPhotoLayoutL.visibility = View.GONE

            val carPhotoLayout = layout.findViewById<View>(R.id.car_photo_layout)
            carPhotoLayout.visibility = View.VISIBLE

            _nonPhoto = layout.findViewById(R.id.no_photo_message)

            mDamagePhotosRecyclerView = layout.findViewById(R.id.photo_recycler)
            // Photos are laid out four per row. The adapter gets the minimum count for the current
            // mode.
            mDamagePhotosRecyclerView.layoutManager = GridLayoutManager(this, 4)
            val settings = mapPresenter.brandingInfo.settings
            val minPhotos = if (photosNeeded) settings.minPhotoCountOnPark else settings.minPhotoCountOnFinishOrder
            mDamagesPhotoRecyclerViewAdapter = newPhotoRecyclerViewAdapter(minPhotos)
            mDamagesPhotoRecyclerViewAdapter.apply {
                // Removing a photo rewrites the button text with the new count from mDamagePhotos.
                removePhotoCallback = object : RemovePhotoCallback {
                    override fun onPhotoRemove() {
                        layout.findViewById<Button>(R.id.take_photo_button).text =
                            getString(R.string.take_photo_of_damages) + " (" + mapPresenter.mDamagePhotos.size + " из 3)"
                    }
                }
            }
            mDamagePhotosRecyclerView.adapter = mDamagesPhotoRecyclerViewAdapter
            // The empty-photo message, the grid and the button all start photo taking through the
            // same listener, always with enabled set to true.
            _nonPhoto.setOnClickListener {
                dialogButtonsListener.takePhotoButtonClick(true)
            }
            mDamagePhotosRecyclerView.setOnClickListener {
                dialogButtonsListener.takePhotoButtonClick(true)
            }
            _ButtonTakePhoto = layout.findViewById(R.id.take_photo_button)
            _ButtonTakePhoto.text =
                getString(R.string.take_photo_of_damages) + " (" + mapPresenter.mDamagePhotos.size + " из 3)"
            layout.findViewById<View>(R.id.car_photo_layout_l).setOnClickListener {
                takePhotoClick()
            }
            _ButtonTakePhoto.setOnClickListener {
                dialogButtonsListener.takePhotoButtonClick(true)
            }
            // The dialog is captured by the finish button's callback, so the callback can dismiss
            // it after the commit.
            val builder = FinishRentDialog()
            val finishRentButton = layout.findViewById<TextView>(R.id.finishRentButton)
            if (photosNeeded) {
                finishRentButton.text = TranslationTable.getString(R.string.parkButton)
            }
            finishRentButton.setOnClickListener {
                finishRentCarClick(
                    minCount,
                    photosNeeded,
                    object : Function0<Unit> {
                        override fun invoke() {
                            commitListener()
                            builder.dismiss()
                        }
                    })
            }
            builder.view = layout
            builder.show(supportFragmentManager, "")
        }
    }

    /**
     * Applies the negative style: the colorOnAccent text color on the negative background.
     */
    fun setButtonNegative(button: Button) {
        val color = R.color.colorOnAccent to R.drawable.button_background_negative
        button.setBackgroundResource(color.second)
        button.setTextColor(ContextCompat.getColor(mapActivity, color.first))
    }

    /**
     * Applies the neutral style. The text color depends on the vezuha flag.
     */
    fun setButtonNeutral(button: Button) {
        button.setBackgroundResource(R.drawable.button_background_neutral_bottom)
        button.setTextColor(
            ContextCompat.getColor(
                mapActivity,
                if (vezuha) R.color.advancedColor
                else R.color.neutralButton
            )
        )
    }

    /**
     * Valid only while there is user data with an order and branding is cached; otherwise the
     * assertions throw. Its one reader, the inspection timer, catches exceptions around each tick.
     */
    private val totalCost: String
        get() = getTotalCost(sessionRepository.userData!!.order!!, brandingDataRepository.cachedBrandingInfo!!)

    /**
     * Joins the order_total label, a colon, the order's total cost and the branding currency,
     * separated by spaces.
     */
    private fun getTotalCost(order: OrderData, info: BrandingInfo) = "${mapActivity.getString(R.string.order_total)}: ${order.totalCost} ${info.currency}"

    fun setToolbarTotalCost() = setToolbarTotalCost(null)

    /**
     * Falls back to the last state when none is given. A mismatch between DRIVE and the
     * repository's Drive order state is only logged. The Status relay receives the current order,
     * or null, which removes Status from the toolbar choice.
     */
    fun setToolbarTotalCost(controlState: ControlState?) {
        val state = controlState ?: oldState
        if ((state == ControlState.DRIVE) != (mapActivity.sessionRepository.orderState == OrderState.Drive)) {
            KotlinUtils.logException(InvalidCarStateException("control state: $state, orderState: ${mapActivity.sessionRepository.orderState}"))
        }
        oldState = state
        toolbarStateManager.statusRelay.accept(mapActivity.sessionRepository.userData?.order?.let { ToolbarState.Status(it) })
    }

    /**
     * Applies the user's order state to the car card, bottom sheets and buttons, then sends the
     * most urgent account state to the toolbar. data is null when there is no user.
     */
    fun setupOrderState(data: UserData?, brandingInfo: BrandingInfo) {
        mapActivity.apply {
            val controlState = getControlState(data)
            mapActivityKt.setToolbarTotalCost(controlState)
            _IsRentCar = controlState.hasOrder
            if (data != null && data.order?.car != null) {
                // The car card is updated only when the order has a car.
                carCardView.setState(CarDataToCarModelMapper.map(data.order!!, brandingInfo, data.order!!.state, data.carTicket, data))
            }
            val toolbarList = ArrayList<ToolbarState>()

            // Every state other than PREVIEW and FREE comes from an order, so data is non-null in
            // this branch, because null data maps to PREVIEW.
            if (controlState !in listOf(ControlState.PREVIEW, ControlState.FREE)) {
                setPositiveStateUI(false)
                // During an order, the fuel station sheet is hidden, the navigation and booking
                // buttons give way to the rent buttons, and the main sheet is held collapsed by
                // making it non-hideable.
                BottomSheetBehavior.from(_BottomSheetFuelStation)
                    .also {
                        it.isHideable = true
                        it.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                mMapButtonNavigation.visibility = View.GONE
                _ButtonBookTheCar.visibility = View.INVISIBLE

                showRentButtons(true)

                bottomSheetBehavior.isHideable = false

                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

                // A car ticket adds a Package state that carries its valid-until time.
                if (data!!.carTicket != null) {
                    val untilDate = Date(data.carTicket!!.validUntil.time)
                    toolbarList += ToolbarState.Package(untilDate)
                }
            } else {
                setPositiveStateUI(true)
                // Navigation is hidden only when no car is selected. With a selected car, it keeps
                // its current visibility.
                if (mapPresenter.selectedCar == null) {
                    mMapButtonNavigation.visibility = View.GONE
                }

                _LayoutRentButtons.visibility = View.INVISIBLE
                _ButtonBookTheCar.visibility = View.VISIBLE
                // Without an order, the sheet becomes hideable only when the orders list is
                // missing or empty. With past orders, its hideable flag is left as it was.
                if (data?.orders?.size != null && data?.orders?.size == 0) {
                    bottomSheetBehavior.isHideable = true
                } else if (data?.orders?.size == null) {
                    bottomSheetBehavior.isHideable = true
                }
            }
            // BookCar is always added, so the list is never empty and the toolbar always gets a
            // user state.
            toolbarList.add(ToolbarState.BookCar)
            if (data == null) {
                toolbarList.add(ToolbarState.SignIn)
            } else {
                // Each account problem adds its state and turns off the positive UI. Several can
                // apply at once, and the lowest priority wins. For a blocked user with no bank
                // card, AddBankCard at 3 beats Blocked at 5.
                if (data.needUploadDocuments) {
                    toolbarList.add(ToolbarState.UploadDocuments)
                    setPositiveStateUI(false)
                }
                if (data.customerIsBlocked) {
                    toolbarList.add(ToolbarState.Blocked)
                    setPositiveStateUI(false)
                }
                if (!data.isValidatedBySecurity) {
                    toolbarList.add(ToolbarState.Approval)
                    setPositiveStateUI(false)
                }
                if (!data.hasBankCard) {
                    toolbarList.add(ToolbarState.AddBankCard)
                    setPositiveStateUI(false)
                }
                // A negative cash balance adds Debt, which carries the raw balance string for its
                // title.
                if (data.getCashBalance() < 0) {
                    toolbarList.add(ToolbarState.Debt(data.cashBalance!!))
                    setPositiveStateUI(false)
                }
            }
            // Only the single lowest-priority state reaches the relay. The manager then compares
            // it with the status, booking, inspection and select-car states.
            toolbarStateManager.userStatusRelay.accept(toolbarList.minByOrNull { it.priority })
        }
    }


    /**
     * Stops any running timer first, so only one ticks at a time. The interval fires immediately
     * and then every second, on the main thread.
     */
    fun startInspectionTimer() {
        stopInspectionTimer()
        inspectionTimerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val userData = sessionRepository.userData
                    // Leaving the Inspect state stops the timer from inside its own tick and
                    // refreshes the status title.
                    if (userData?.order?.state != OrderState.Inspect) {
                        stopInspectionTimer()
                        setToolbarTotalCost()
                        return@subscribe
                    }
                    // Remaining seconds equal the stored inspection start plus the free inspection
                    // seconds minus now, all in epoch seconds. For example, a start of 1000, 300
                    // free seconds and a now of 1200 give 100.
                    val timerInspect = Preferences.timerInspect
                    val nowCalendar = Calendar.getInstance()
                    val now = nowCalendar.timeInMillis / 1000
                    val free = (timerInspect + userData!!.freeInspectSeconds - now).toInt()
                    // Once the free time is used up, every tick sends the subject an ObjectInspect
                    // with 1 and the total cost. Otherwise it sets FreeInspection in the toolbar
                    // and sends 0, the total, the remaining seconds and their text.
                    if (free <= 0) {
                        setToolbarTotalCost()
                        mapActivity.subject.onNext(
                            ObjectInspect(
                                1,
                                totalCost
                            )
                        )

                    } else {
                        toolbarStateManager.inspectionRelay.accept(ToolbarState.FreeInspection)
                        // The formatter runs in UTC, so the remaining duration is not shifted by
                        // the device time zone. For example, 100 seconds format as 01:40.
                        val sdf = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
                        mapActivity.subject.onNext(
                            ObjectInspect(
                                0,
                                totalCost,
                                free,
                                sdf.format(free * 1000)
                            )
                        )
                    }
                } catch (ex: Exception) {
                    // Any failure in a tick, including the null assertions in totalCost, is logged
                    // and the timer keeps running.
                    KotlinUtils.logException(ex)
                }
            }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
        // Also tracked by the activity's createDisposable, so it is disposed together with it.
        inspectionTimerDisposable!!.addTo(mapActivity.createDisposable)
    }

    /**
     * Clears FreeInspection from the toolbar even when no timer is running.
     */
    fun stopInspectionTimer() {
        toolbarStateManager.inspectionRelay.acceptNull()
        inspectionTimerDisposable?.dispose()
        inspectionTimerDisposable = null
    }

    /**
     * Replaces any running free-book timer. The old one is first removed from createDisposable,
     * which does not dispose it, and then disposed.
     */
    private fun startFreeBookTimer(order: OrderData) {
        freeBookTimerDisposable?.let { mapActivity.createDisposable.delete(it) }
        freeBookTimerDisposable?.dispose()
        freeBookTimerDisposable = null
        // No new timer starts for an order in inspection, but the old one has already been
        // removed.
        if (order.state == OrderState.Inspect) return
        // Remaining free seconds come from the order's own allowance, else the branding default,
        // minus the time already spent. For example, 900 allowed and 300 elapsed give 600. With
        // neither allowance the value stays 0, and the first tick hides the timer.
        var freeBookSeconds = 0L
        if (order.freeBookSeconds == null) {
            val defaultFreeBook =
                brandingDataRepository.cachedBrandingInfo?.settings?.freeBookSeconds
            if (defaultFreeBook != null) {
                freeBookSeconds = defaultFreeBook - order.stateDuration
            }
        } else {
            freeBookSeconds = order.freeBookSeconds!! - order.stateDuration
        }
        // The labels are read on first use inside a tick.
        val freeBookEnd by lazy { mapActivity.getString(R.string.to_free_book_end) }
        val min by lazy { mapActivity.getString(R.string.min) }
        val sec by lazy { mapActivity.getString(R.string.sec) }
        freeBookTimerDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Each tick subtracts the elapsed tick count. Above 120 seconds the text shows
                    // whole minutes, so 600 gives 10 and 179 gives 2. From 120 down to 1 it shows
                    // seconds. At 0 or below, the timer is hidden.
                    val seconds = freeBookSeconds - it
                    when {
                        seconds > 120 -> {
                            toolbarStateManager.bookingRelay.accept(ToolbarState.FreeBooking("$freeBookEnd: ${seconds / 60} $min"))
                        }
                        seconds > 0 -> {
                            toolbarStateManager.bookingRelay.accept(ToolbarState.FreeBooking("$freeBookEnd: $seconds $sec"))
                        }
                        else -> {
                            hideFreeBookTimer()
                        }
                    }
                }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
        freeBookTimerDisposable!!.addTo(mapActivity.createDisposable)
    }

    /**
     * Always clears FreeBooking from the toolbar. The timer is disposed, and the status refreshed,
     * only when one was running, so a repeated call only clears the relay.
     */
    private fun hideFreeBookTimer() {
        toolbarStateManager.bookingRelay.acceptNull()
        if (freeBookTimerDisposable != null) {
            mapActivity.createDisposable.delete(freeBookTimerDisposable!!)
            freeBookTimerDisposable!!.dispose()
            freeBookTimerDisposable = null
            setToolbarTotalCost()
        }
    }

    /**
     * Passes the repository's current session data back to it unchanged.
     */
    fun refreshToolbarTitle() {
        sessionRepository.setSessionData(sessionRepository.sessionData)
    }

    /**
     * With the headerless flag, BookCar and SelectCar hide the toolbar and app bar and show the
     * separate drawer button, and any other state does the reverse. The title is set in every
     * case.
     */
    private fun setToolbarTitle(toolbarState: ToolbarState, brandingInfo: BrandingInfo) {
        if (this.mapActivity.resources.getBoolean(R.bool.headerless)) {
            if ((toolbarState.priority == ToolbarState.BookCar.priority) || (toolbarState.priority == ToolbarState.SelectCar.priority)) {
                this.mapActivity.findViewById<Toolbar>(R.id.toolBar).visibility = View.GONE
                this.mapActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
                this.mapActivity.findViewById<ImageButton>(R.id.button_drawer).visibility = View.VISIBLE
            } else {
                this.mapActivity.findViewById<Toolbar>(R.id.toolBar).visibility = View.VISIBLE
                this.mapActivity.findViewById<AppBarLayout>(R.id.app_bar).visibility = View.VISIBLE
                this.mapActivity.findViewById<ImageButton>(R.id.button_drawer).visibility = View.GONE
            }
        }
        mapActivity.setActionBarTitle(toolbarState.getTitle(this, brandingInfo))
    }

    /**
     * Shows the dialog at once and returns it. Confirming refreshes the session. Only when the
     * user must pay debt before booking and a payment has been initiated does it complete the debt
     * and remove the loading overlay. Cancelling reopens the order dialog when the order has an
     * existing car.
     */
    fun showDebtDialog(): DialogAndroidAlert = mapActivity.run {
        DialogAndroidAlert.getDialogAlertAndroid(
                getString(R.string.payDebtDialog),
                getString(R.string.yes),
                getString(R.string.cancel),
                object : DelegateDialogAndroid {
                    override fun onSuccess() {
                        // The refresh disposable goes to the presenter's composite, while the debt
                        // completion goes to the activity's startDisposable.
                        val updateDisposable = sessionRepository.actualizeSessionData {
                            if (it is ActualizeSessionResult.Success
                                && it.sessionData.user.needPayDebtBeforeBook
                                && it.sessionData.user.isDebtPaymentInitiated
                            ) {
                                mapPresenter.completeDebt()
                                        .subscribe({
                                            dismissLoadingOverlay()
                                        }, { e -> Log.e("MapActivityKt", e.localizedMessage, e) })
                                        .addTo(startDisposable)
                            }
                        }

                        mapPresenter.compositeDisposable.add(updateDisposable)
                    }

                    override fun onCancel() {
                        val order = sessionRepository.userData?.order
                        if (order != null && order.carExists) {
                            showOrderDialog(order, true)
                        }
                    }
                })
        .apply {
            show(supportFragmentManager, "ConfirmPayDebt")
        }
    }

    /**
     * Candidates for the toolbar title, where a lower priority value wins. From most to least
     * urgent: SignIn 1, UploadDocuments 2, AddBankCard 3, Debt 4, Blocked 5, Approval 6, Package
     * 9, FreeBooking 10, FreeInspection 11, Status 12, BookCar 13 and SelectCar 14.
     */
    sealed class ToolbarState(val priority: Int) {
        companion object {
            /**
             * Shared helper that reads a string resource through the wrapped activity.
             */
            fun getString(mapActivityKt: MapActivityKt, stringId: Int): String =
                mapActivityKt.mapActivity.getString(stringId)
        }

        abstract fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo): CharSequence

        object SelectCar : ToolbarState(14) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.select_a_car)
        }
        object BookCar : ToolbarState(13) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.book_a_car)
        }

        /**
         * The ticket's valid-until time is shown as the day of month, the first three letters of
         * the month name in the default locale, and the hour and minute. The kk pattern counts
         * hours from 01 to 24, for example 14:30.
         */
        class Package(private val date: Date) : ToolbarState(9) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo): String {
                var month = "MMMM"
                month = SimpleDateFormat(month).format(date)
                month = month.substring(0, Math.min(month.length, 3))
                val time = SimpleDateFormat("kk:mm").format(date)
                return "${getString(mapActivityKt, R.string.ticket_until)}: ${date.date} $month $time"

            }
        }

        object FreeInspection : ToolbarState(11) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                    getString(mapActivityKt, R.string.inspect_title_bar)
        }

        /**
         * Carries the countdown text built by the free-book timer.
         */
        class FreeBooking(private val message: String) : ToolbarState(10) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                    message
        }

        /**
         * Combines the order total with the order state name. The name is looked up through
         * Utils.getStringByName with orderStateName followed by the state, and with an empty
         * string as the last argument.
         */
        class Status(private val orderData: OrderData) : ToolbarState(12) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo): String {
                val orderTotal = mapActivityKt.getTotalCost(orderData, brandingInfo)
                val orderStateName = (Utils.getStringByName(mapActivityKt.mapActivity, "orderStateName" + orderData.state, ""))
                val orderStatus = orderTotal + "    " + getString(
                    mapActivityKt,
                    R.string.state
                )

                return "$orderStatus: $orderStateName"
            }
        }

        object UploadDocuments : ToolbarState(2) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.pleaseUploadYourDocuments)
        }

        /**
         * The bank card message is parsed as HTML, so this title is a Spanned.
         */
        object AddBankCard : ToolbarState(3) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo): Spanned =
                Html.fromHtml(getString(mapActivityKt, R.string.account_has_no_bank_card))!!
        }

        object Blocked : ToolbarState(5) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.account_is_blocked)
        }

        object Approval : ToolbarState(6) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.account_awaits_validation)
        }

        object SignIn : ToolbarState(1) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo) =
                getString(mapActivityKt, R.string.please_sign_in)
        }

        /**
         * Puts the raw cash balance string into the debt toolbar text.
         */
        class Debt(private val cashBalance: String) : ToolbarState(4) {
            override fun getTitle(mapActivityKt: MapActivityKt, brandingInfo: BrandingInfo): String =
                mapActivityKt.mapActivity.getString(R.string.payDebtToolbar, cashBalance)
        }
    }

    /**
     * Each relay holds one candidate state or an empty wrapper. relay() appends to relays as a
     * side effect, so all five relays, including the fixed SelectCar one from init, must exist
     * before toolbarState reads the list. Kotlin runs property initializers and init blocks in
     * declaration order, which keeps this true.
     */
    private inner class ToolbarStateManager {
        val relays = ArrayList<Observable<out NullableWrapper<out ToolbarState>>>()

        val statusRelay = relay<ToolbarState.Status>()
        val userStatusRelay = relay<ToolbarState>()
        val bookingRelay = relay<ToolbarState.FreeBooking>()
        val inspectionRelay = relay<ToolbarState.FreeInspection>()

        init {
            // This SelectCar relay is not stored or changed elsewhere, so the combination always
            // holds at least one state and the minimum below always exists.
            relay(ToolbarState.SelectCar)
        }

        // The shown state is the one with the lowest priority value among all set states
        val toolbarState: Observable<out ToolbarState> = Observable.combineLatest(
            relays,
            Function<Array<Any>, ToolbarState> { values ->
                values.mapNotNull { (it as NullableWrapper<*>).value as ToolbarState? }
                    .minByOrNull { it.priority }!!
            })

        /**
         * createDefault gives combineLatest a first value from every relay at once, so
         * toolbarState emits as soon as it is subscribed.
         */
        private fun <T : ToolbarState> relay(initialValue: T? = null): BehaviorRelay<NullableWrapper<T>> =
                BehaviorRelay.createDefault(NullableWrapper<T>(initialValue)).apply { relays.add(this) }
    }
}
