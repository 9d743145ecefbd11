/*
 * Shows a screen for a car radar, which is a map circle with a centre, a radius, a search duration
 * and an auto-booking flag. It has two modes, chosen by whether the session user already has a
 * radar that is searching. In view mode it shows the stored values, counts down the time left and
 * can cancel the radar through deleteRadar. In create mode the user sets the centre from GPS or by
 * panning the map, the radius with a slider and the minutes through minutesRelay, then sends
 * everything with putRadar. Location flows from relays into a replayed locationObservable that
 * drives the address label and the circle, and all subscriptions end with createDisposable.
 */
package online.lanvavex.app.radar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.jakewharton.rxbinding2.widget.changes
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.BackpressureStrategy
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_radar.*
import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.radar.RadarTime
import online.lanvavex.app.DataModels.radar.SettingsCarRadar
import online.lanvavex.app.DataModels.radar.UserCarRadar
import online.lanvavex.app.R
import online.lanvavex.app.data.net.BackendServiceKt.Result
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.getCurrentValue
import online.lanvavex.app.utils.loggedClicks
import online.lanvavex.app.utils.progress
import online.lanvavex.app.utils.toast
import online.lanvavex.app.widgets.DialogAndroidAlert
import online.lanvavex.app.widgets.map.AbstractMapView
import online.lanvavex.app.widgets.map.model.CameraInfo

class RadarActivity : BaseLanvavexActivity() {

    /**
     * Each dependency is resolved on first use, not when the activity is constructed.
     */
    private val configRepository by lazy { Injector.getInstance().provideSessionComponent().configRepository }
    private val backendService by lazy { Injector.getInstance().provideConfigComponent().backendService }
    private val sessionRepository by lazy { Injector.getInstance().provideSessionComponent().sessionRepository }
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    /**
     * Caches the latest location in the GPS source; the map-ready callback also seeds it with the
     * camera centre from the intent.
     */
    private val gpsLocationRelay = BehaviorRelay.create<Coordinates>()
    /**
     * Holds the observable that currently supplies the location. It starts as the GPS relay and is
     * replaced once by mapPositionRelay; switchOnNext in locationObservable always follows the
     * newest one.
     */
    private val locationSourceRelay = BehaviorRelay.createDefault<Observable<Coordinates>>(gpsLocationRelay)
    /**
     * Only location fixes matter; each fix is turned into Coordinates and pushed to
     * gpsLocationRelay, and the status and provider callbacks do nothing.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            gpsLocationRelay.accept(Coordinates(location.latitude, location.longitude))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private lateinit var mapView: AbstractMapView
    /**
     * Stays null until the first map move while choosing a location; after that map moves are the
     * location source.
     */
    private var mapPositionRelay: PublishRelay<Coordinates>? = null
    /**
     * Chosen search duration in minutes, starting at 30. This class reads it but never writes it.
     */
    val minutesRelay = BehaviorRelay.createDefault<Int>(30)

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When shouldAbort reports true, onCreate returns before the layout, map and subscriptions
        // are set up.
        if (shouldAbort()) return
        setContentView(R.layout.activity_radar)
        setSupportActionBar(radarToolbar)
        sessionRepository.userData?.carRadars
        // A non-null value selects view mode for the radar that is searching now; null selects
        // create mode.
        val carRadarParams = sessionRepository.userData?.carRadars?.firstOrNull { it.isSearchingNow }?.carRadarParams
        supportActionBar!!.apply {
            setTitle(if (carRadarParams != null) R.string.radarTitleSettings else R.string.radarTitle)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // The radar settings from the intent are used only to size the slider in create mode.
        val radarSettings = intent.getParcelableExtra<SettingsCarRadar>(KEY_CAR_RADAR)
        val cameraInfo = intent.getParcelableExtra<CameraInfo>(KEY_CAMERA_INFO)
        radarDistanceSlider.apply {
            if (carRadarParams != null) {
                visibility = View.GONE
            } else {
                // The slider starts halfway, so a maxDistanceMeters of 2000 gives a max of 2000
                // and a starting radius of 1000.
                max = radarSettings.maxDistanceMeters
                progress = radarSettings.maxDistanceMeters / 2
            }
        }
        // Fires when the map is ready; every stream that touches mapView waits for it.
        val mapInitEvent = BehaviorRelay.create<Unit>()
        // Set by the change-location button and cleared by the confirm button; the map move
        // listener reads it.
        var isChoosingLocation = false
        // The first combined value comes at map-ready with the camera centre seeded just before,
        // and skip(1) drops it. Only later GPS fixes refocus the camera, and only in create mode.
        val initCameraDisposable = Observables
                .combineLatest(mapInitEvent, gpsLocationRelay)
                .skip(1)
                .subscribe {
                    if (carRadarParams == null) {
                        mapView.focusPoint(it.second, AbstractMapView.ZoomLevel.RADAR)
                    }
                }
        createDisposable += initCameraDisposable
        // Runs once the map is ready. It applies the camera from the intent, seeds the location
        // with the camera centre and locks gestures until the user chooses to move the map.
        mapView = AbstractMapView.getFromMapType(this, configRepository.androidMap, radarMapFrame, false) {
            mapView.cameraInfo = cameraInfo
            gpsLocationRelay.accept(Coordinates(cameraInfo.lat, cameraInfo.lng))
            mapView.setGesturesEnabled(false)
            mapView.setMapMoveListener { coordinates ->
                if (isChoosingLocation) {
                    // Once the user picks a point on the map, map moves replace GPS as the location source
                    if (mapPositionRelay == null) {
                        mapPositionRelay = PublishRelay.create()
                        locationSourceRelay.accept(mapPositionRelay!!)
                        // Stops later GPS fixes from moving the camera away from the point the
                        // user is choosing.
                        initCameraDisposable.dispose()
                    }
                    mapPositionRelay!!.accept(coordinates)
                }
            }
            mapInitEvent.accept(Unit)
        }
        // Asks for one GPS fix; with a null looper the callback comes on the calling thread.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null)

        // Emits locations only after the map is ready, follows the current source, drops repeats
        // and waits for 100 ms of quiet. replay(1) with an immediate connect keeps the latest
        // location for late subscribers and for the start button.
        val locationObservable = Observables
                .combineLatest(mapInitEvent, Observable.switchOnNext(locationSourceRelay))
                .map { it.second }
                .distinctUntilChanged()
                .debounce(100, TimeUnit.MILLISECONDS)
                .replay(1)
        createDisposable += locationObservable.connect()
        // Looks up at most one address. A null result, an empty list or an IOException completes
        // the Maybe empty. The lookup blocks on the subscribing thread, so callers move it to the
        // io scheduler.
        fun getFromLocation(coordinates: Coordinates): Maybe<Address> = Maybe.fromCallable {
            try {
                val geocoder = Geocoder(this)
                val latitude = coordinates.latitude
                val longitude = coordinates.longitude
                geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            } catch (e: IOException) {
                null
            }
        }
        // Prefers the street plus feature name, then the locality, and otherwise returns an empty
        // string.
        fun prettyPrint(address: Address) = when {
            address.thoroughfare != null -> "${address.thoroughfare} ${address.featureName ?: ""}"
            address.locality != null -> address.locality
            else -> ""
        }
        // Rounds to three decimals in the default locale, so 52.23456 becomes "52.235", or
        // "52,235" where a comma is the decimal mark.
        fun formatCoordinate(coordinate: Double) = String.format("%.3f", coordinate)
        // The label first shows the coordinates at once and is then replaced by the address once
        // geocoding finishes. LATEST backpressure with a concurrency of 1 runs one lookup at a
        // time and skips locations that were passed over, and empty names are filtered out so the
        // coordinates stay shown.
        listOf(
                locationObservable.map { "${formatCoordinate(it.latitude)}, ${formatCoordinate(it.longitude)}" },
                locationObservable.toFlowable(BackpressureStrategy.LATEST)
                        .observeOn(Schedulers.io())
                        .flatMapMaybe({ getFromLocation(it) }, false, 1)
                        .toObservable()
                        .map { prettyPrint(it) }
                        .filter { it.isNotEmpty() }
        )
                .merge()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { radarLocation.text = it }
                .addTo(createDisposable)
        // Slider values are debounced and replayed so the circle and the start button both see the
        // latest radius.
        val radarDistanceObservable = radarDistanceSlider.changes()
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .replay(1)
        createDisposable += radarDistanceObservable.connect()

        // The flag picks the pink palette for the stored radar and the regular fill and stroke for
        // create mode; it is also passed on to mapView.drawCircle.
        fun drawCircle(coordinates: Coordinates, radius: Int, preserveCamera: Boolean) {
            val (fill, stroke) = when {
                preserveCamera -> Pair(R.color.radarPinkTranslucent, R.color.radarPink)
                else -> Pair(R.color.radarFill, R.color.radarStroke)
            }
            mapView.drawCircle(coordinates, ContextCompat.getColor(this, fill), radius.toDouble(), ContextCompat.getColor(this, stroke), 2f, preserveCamera)
        }
        // View mode draws the stored circle once the map is ready and ignores GPS and the slider.
        if (carRadarParams != null) {
            createDisposable += mapInitEvent
                    .subscribe {
                        val latitude = carRadarParams.centerLat
                        val longitude = carRadarParams.centerLon
                        val coordinates = Coordinates(latitude, longitude)
                        val radiusMeters = carRadarParams.radiusMeters
                        radarDistanceText.text = "${radiusMeters}m"
                        mapView.focusPoint(coordinates, AbstractMapView.ZoomLevel.RADAR)
                        drawCircle(coordinates, radiusMeters, true)
                    }
        } else {
            // Create mode redraws the circle and the radius label whenever the location or the
            // radius changes.
            createDisposable += Observables
                    .combineLatest(locationObservable, radarDistanceObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { (coordinates, radius) ->
                        radarDistanceText.text = "${radius}m"
                        drawCircle(coordinates, radius, false)
                    }
        }
        mapView.onCreate(savedInstanceState)
        if (carRadarParams != null) {
            // Fills the top label with the stored centre's address; an empty Maybe emits nothing,
            // so the label keeps its text.
            getFromLocation(Coordinates(carRadarParams.centerLat, carRadarParams.centerLon))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        radarLocationTop.text = it?.let { prettyPrint(it) }
                    }
                    .addTo(createDisposable)
            radarChange.apply {
                setTextColor(ContextCompat.getColor(this@RadarActivity, R.color.radarPink))
                setText(R.string.searching)
            }
        } else {
            // Enters choosing mode: it hides the extras, shows the confirm layout and unlocks map
            // gestures so that map moves feed mapPositionRelay.
            radarChange
                    .loggedClicks()
                    .subscribe {
                        supportActionBar!!.setTitle(R.string.radarTitleChoose)
                        TransitionManager.beginDelayedTransition(radarRootLayout)
                        radarChangeLocationLayout.visibility = View.GONE
                        radarConfirmLayout.visibility = View.VISIBLE
                        radarExtrasLayout.visibility = View.GONE
                        mapView.setGesturesEnabled(true)
                        isChoosingLocation = true
                    }
                    .addTo(createDisposable)
        }
        // Leaves choosing mode and locks gestures again. The circle is refocused only after the
        // ChangeBounds transition ends, so the camera uses the final layout size.
        radarConfirmLocation
                .loggedClicks()
                .subscribe {
                    supportActionBar!!.setTitle(R.string.radarTitle)
                    val scene = Scene(radarRootLayout)
                    val transition = ChangeBounds()
                    transition.addListener(object : Transition.TransitionListener {
                        override fun onTransitionStart(transition: Transition) {}
                        override fun onTransitionResume(transition: Transition) {}
                        override fun onTransitionPause(transition: Transition) {}
                        override fun onTransitionCancel(transition: Transition) {}
                        override fun onTransitionEnd(transition: Transition) {
                            mapView.focusCircle()
                        }
                    })
                    TransitionManager.go(scene, transition)
                    TransitionManager.beginDelayedTransition(radarRootLayout)
                    radarChangeLocationLayout.visibility = View.VISIBLE
                    radarConfirmLayout.visibility = View.GONE
                    radarExtrasLayout.visibility = View.VISIBLE
                    mapView.setGesturesEnabled(false)
                    isChoosingLocation = false
                }
                .addTo(createDisposable)

        fun formatMinutes(minutes: Int) = "$minutes ${resources.getString(R.string.minutes)}"
        if (carRadarParams != null) {
            radarTimeText.apply {
                setTextColor(Color.BLACK)
                // Turns the stored duration into total minutes, so 1 day, 2 hours and 5 minutes
                // gives 5 + (2 + 24) * 60 = 1565.
                text = formatMinutes(carRadarParams.timeToSearch.run { minutes + (hours + days * 24) * 60 })
                setCompoundDrawables(null, null, null, null)
            }
            radarBookAutomaticallySwitch.visibility = View.GONE
            radarBookAutomaticallyText.apply {
                visibility = View.VISIBLE
                setText(if (carRadarParams.bookCarWhenFound) R.string.yes else R.string.no)
            }
        } else {
            radarTimeText
                    .loggedClicks()
                    .subscribe {
                        RadarTimeBottomSheetDialogFragment.newInstance()
                                .show(supportFragmentManager, TAG_TIME)
                    }
                    .addTo(createDisposable)
            // Keeps the time label in step with every value minutesRelay holds, including the
            // starting 30.
            createDisposable += minutesRelay.subscribe {
                radarTimeText.text = formatMinutes(it)
            }
        }
        // Set when the switch is unchecked from code so that change is not treated as user input
        var checkedProgrammatically = false
        radarBookAutomaticallySwitch
                .checkedChanges()
                .filter {
                    // The flag is consumed by the first event after it is set, so only the uncheck
                    // done by the code is swallowed.
                    if (checkedProgrammatically) {
                        checkedProgrammatically = false
                        false
                    } else {
                        true
                    }
                }
                .filter { it }
                .subscribe {
                    DialogAndroidAlert.getDialogAlertAndroid(
                            getString(R.string.confirmAutoBooking),
                            getString(R.string.dialog_ok),
                            getString(R.string.cancel),
                            object : DialogAndroidAlert.DelegateDialogAndroid {
                                override fun onSuccess() {}
                                override fun onCancel() {
                                    checkedProgrammatically = true
                                    radarBookAutomaticallySwitch.isChecked = false
                                }
                            }
                    ).show(supportFragmentManager, "confirmAutoBooking")
                }
                .addTo(createDisposable)
        if (carRadarParams != null) {
            radarStartSearching.visibility = View.GONE
            radarStopSearching.visibility = View.VISIBLE
            // Ticks at once and then every second, refreshing the time-left text on the cancel
            // button and closing the screen when the radar's end time has passed.
            Observable.interval(0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (carRadarParams.endTime.isAfterNow) {
                            radarStopSearching.text = Html.fromHtml("${getString(R.string.cancel)}<br><small>${getString(R.string.timeLeft)} ${carRadarParams.timeLeft}</small>")
                        } else {
                            finish()
                        }
                    }
                    .addTo(createDisposable)
        }
        // Clicks become a flowable with DROP and a flatMapSingle limited to one request at a time,
        // so taps made while a request is running are ignored.
        val operationSingle = if (carRadarParams != null) {
            radarStopSearching
                    .loggedClicks()
                    .toFlowable(BackpressureStrategy.DROP)
                    .flatMapSingle({ backendService.deleteRadar(carRadarParams.radarId!!).progress(this) }, false, 1)
        } else {
            radarStartSearching
                    .loggedClicks()
                    .toFlowable(BackpressureStrategy.DROP)
                    .flatMapSingle({
                        val location: Coordinates = locationObservable.getCurrentValue()
                        val radius: Int = radarDistanceObservable.getCurrentValue()
                        // Non-null, since the relay is created with a default value.
                        val time: Int = minutesRelay.value!!
                        // Split the total minutes into days, hours and minutes
                        val days = time / 60 / 24
                        val minutes = time - days * 60 * 24
                        val hours = minutes / 60
                        backendService
                                .putRadar(UserCarRadar.CarRadarParams(
                                        centerLat = location.latitude,
                                        centerLon = location.longitude,
                                        radiusMeters = radius,
                                        bookCarWhenFound = radarBookAutomaticallySwitch.isChecked,
                                        timeToSearch = RadarTime(days, hours, minutes - hours * 60)
                                ))
                                .progress(this)
                    }, false, 1)
        }
        // On a backend success the returned user replaces the session user data and the server
        // message is shown as a toast. The screen closes with RESULT_OK only when the response
        // reports success, while an error shows a toast and leaves the screen open.
        operationSingle
                .subscribe { result ->
                    val isSuccess = when (result) {
                        is Result.Success -> result.response.let { response ->
                            val success = response.response.isSuccess
                            sessionRepository.userData = response.user
                            Toast.makeText(this, response.response.userMessage, Toast.LENGTH_SHORT).show()
                            success
                        }
                        is Result.Error -> {
                            toast(result)
                            false
                        }
                    }
                    if (isSuccess) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }.also { createDisposable += it }
    }

    /**
     * The map view gets each lifecycle callback from this activity, since it needs them to work.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        // Removes the GPS listener in case the single update has not come yet.
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onLowMemory() {
        mapView.onLowMemory()
        super.onLowMemory()
    }

    /**
     * The toolbar up button closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        finish()
        true
    } else {
        super.onContextItemSelected(item)
    }

    companion object {
        private const val KEY_CAR_RADAR = "carRadar"
        private const val KEY_CAMERA_INFO = "cameraInfo"
        private const val TAG_TIME = "time"
        /**
         * Builds the intent with the two extras that onCreate reads, using the application
         * instance as its context.
         */
        fun newIntent(settingsCarRadar: SettingsCarRadar, cameraInfo: CameraInfo) = Intent(LanvaVexApplication.instance, RadarActivity::class.java).apply {
            putExtra(KEY_CAR_RADAR, settingsCarRadar)
            putExtra(KEY_CAMERA_INFO, cameraInfo)
        }
    }
}
