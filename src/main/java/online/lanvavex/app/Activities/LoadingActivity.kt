/*
 * Splash screen that styles itself from boolean resource flags, then leads the presenter through
 * startup and passes control to the next screen. The presenter reports back through the
 * LoadingView methods below: loading is started from onResume, goes through successRequestFirebase
 * and region selection in nextActivity, and ends in showLoginScreen or showMapScreen, each of
 * which finishes this activity. Location and Bluetooth permission results come back through
 * onRequestPermissionsResult and continue the same flow. cityID and locationPermissionRequested
 * are shared between these callbacks, and the Bluetooth receiver is registered only between
 * onResume and onPause.
 */
package online.lanvavex.app.Activities

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.CarBookingResponseData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.Location
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.Utils
import online.lanvavex.app.data.LocationServiceImpl
import online.lanvavex.app.data.carBluetooth.BluetoothStateReceiver
import online.lanvavex.app.data.carBluetooth.CarBluetoothControlUtil
import online.lanvavex.app.location.DialogRegionSelection
import online.lanvavex.app.location.LocationFragment
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity
import online.lanvavex.app.presentation.activity.SmsLoginActivity
import online.lanvavex.app.presentation.activity.chatRegistration.ChatRegistrationActivity
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.LoadingPresenter
import online.lanvavex.app.presentation.view.LoadingView
import online.lanvavex.app.slideshow.NewsDataManager
import online.lanvavex.app.slideshow.OnboardingDataManager
import online.lanvavex.app.slideshow.SlideshowActivity
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.widgets.CarBluetoothControlButton
import online.lanvavex.app.widgets.DialogAndroidAlert

class LoadingActivity : BaseLanvavexMvpActivity(), LoadingView, LocationServiceImpl.LocationServiceDelegate, LocationFragment.LocationDelegate {

    @InjectPresenter
    lateinit var loadingPresenter: LoadingPresenter

    /**
     * Supplies the presenter from the loading DI component; the !! throws if the component holds
     * none. The component is destroyed in onDestroy only when the activity is finishing, so a
     * configuration change does not reach that call.
     */
    @ProvidePresenter
    fun providePresenter(): LoadingPresenter {
        val component = Injector.getInstance().provideLoadingComponent()
        return component.loadingPresenter!!
    }

    /**
     * Skips the Firebase request and goes straight to the branding and region check that
     * successRequestFirebase performs.
     */
    override fun reloadLoading() {

        successRequestFirebase()
    }

    /**
     * Registered in onResume and unregistered in onPause; these calls must stay paired, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    private val bluetoothStateReceiver = BluetoothStateReceiver()
    /**
     * Saved city id, read from Preferences only in successRequestFirebase; empty means no city is
     * saved. nextActivity and updateWithCoordinate read it, so before that read it is still empty.
     */
    private var cityID = ""
    /**
     * Set true before the permission request so that each resume does not prompt again; cleared in
     * onStop.
     */
    private var locationPermissionRequested = false

    /**
     * Chooses how nextActivity continues once a region has been resolved.
     */
    enum class State {
        OPEN_REGION_SELECTION,
        REQUEST_BRANDING_SETTINGS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The setter is private, so only this class can write the flag, and it only ever sets it
        // to true; after the first creation it stays true for the process.
        launched = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        val language = resources.configuration.locale.language
        Constants.isRefreshZone = true
        // Passes the current locale's language code, for example "en", to the presenter's menu
        // request.
        loadingPresenter.getCustomMenu(language)

        // Copies the Maps key from resources into a static field every time the activity is
        // created.
        Utils.KEY_GOOGLE_MAPS = getString(R.string.google_api_key)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Switches to the alternate splash layout: the regular content is hidden and the bottom
        // background with its title image is shown.
        if (resources.getBoolean(R.bool.loadingBottomBackground)) {
            findViewById<View>(R.id.loadingContent).visibility = View.GONE
            findViewById<View>(R.id.loadingBottomBackgroundLayout).visibility = View.VISIBLE
            Glide.with(this)
                .load(R.drawable.splash_background)
                .into(findViewById<ImageView>(R.id.loadingBottomBackground))
            Glide.with(this)
                .load(R.drawable.splash_title)
                .into(findViewById<ImageView>(R.id.loadingBottomTitle))
        }
        Glide.with(this)
                .load(R.drawable.smart44)
                .into(findViewById<ImageView>(R.id.imageLogo))

        if (resources.getBoolean(R.bool.is_show_big_logo)) {
            findViewById<ImageView>(R.id.logoLoadingImage).visibility = View.VISIBLE
            Glide.with(this)
                .load(R.drawable.launch)
                .into(findViewById<ImageView>(R.id.logoLoadingImage))
        }

        // The button starts hidden or shown as the layout sets it, and showTechMenu changes that
        // later; a SecurityException from the launch is logged and not rethrown.
        findViewById<Button>(R.id.buttonTechMenu).setOnClickListener {
            try {
                startActivity(Intent(this, TechActivity::class.java))
            } catch (e: SecurityException) {
                Log.e("lanvavex", e.message)
            }
        }

        findViewById<CarBluetoothControlButton>(R.id.bluetoothControlButton).setOnClickListener {
            loadingPresenter.onBluetoothButtonClick()
        }

        if (resources.getBoolean(R.bool.hideLoadingCopyright)) {
            findViewById<TextView>(R.id.textCopyright)
                    .visibility = View.INVISIBLE
        }
        // statusBarColor exists only from API 21, so older devices keep the default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.statusBarColor = ContextCompat.getColor(this, R.color.loading_activity_status_bar_color)
        }
    }

    override fun onResume() {
        super.onResume()

        // For any-brand builds the permission is requested once until the activity stops, and
        // loading continues from onRequestPermissionsResult, whether it was granted or not.
        if (resources.getBoolean(R.bool.is_any_brand)) {
            if (!locationPermissionRequested) {
                locationPermissionRequested = true
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        } else {
            // Runs on every resume, so coming back to this screen starts the Firebase request
            // again.
            loadingPresenter.requestFirebase()
        }

        Log.d("lanvavex", "request user data")

        registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        Log.d("lanvavex", "${LoadingActivity::class.java.simpleName} BluetoothStateReceiver registered")
    }

    override fun onPause() {
        super.onPause()
        // Detaches the presenter before the receiver is unregistered.
        loadingPresenter.onDetach()
        unregisterReceiver(bluetoothStateReceiver)
        Log.d("lanvavex", "${LoadingActivity::class.java.simpleName} BluetoothStateReceiver unregistered")
    }

    override fun onStop() {
        super.onStop()
        // A later onResume after the activity was stopped asks for the location permission again.
        locationPermissionRequested = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            Injector.getInstance().destroyLoadingComponent()
        }
    }

    /**
     * Code 99 continues loading whether or not the permission was granted, and it also reaches the
     * super call, because the else belongs to the Bluetooth check. Code 0 needs both location
     * permissions granted. An interrupted request delivers empty arrays, which fail the size check
     * and are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // An empty baseUrl means no backend has been chosen yet, so the Firebase config is
            // requested first.
            if (Constants.baseUrl.isEmpty()) {
                loadingPresenter.requestFirebase()
            } else {
                loadingPresenter.onProcessLoadingWithRegionSelection()
            }
        }
        if (requestCode == REQUEST_BLUETOOTH_LOCATION_PERMISSION) {
            if (grantResults.size == 2) {
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    loadingPresenter.onBluetoothPermissionGranted()
                } else {
                    CarBluetoothControlUtil
                        .showLocationSettingsSnackbar(
                            findViewById<CarBluetoothControlButton>(R.id.bluetoothControlButton),
                            this
                        )
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // region LoadingView implementation
    override fun showTechMenu(show: Boolean) {
        Log.d("lanvavex", "showTechMenu $show")
        if (show) {
            findViewById<Button>(R.id.buttonTechMenu).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.buttonTechMenu).visibility = View.GONE
        }
    }

    /**
     * Trace for firstRun = true, vezuha = false, no onboarding entries, agreementScreen = false
     * and authMode = Sms: the first two branches fail, so SmsLoginActivity opens. When
     * agreementScreen is true, PasswordLoginActivity opens whatever the authMode.
     */
    override fun showLoginScreen(authMode: AuthMode) {
        val firstRun = Preferences.firstRun
        val intent = if (resources.getBoolean(R.bool.vezuha) && firstRun) {
            if (OnboardingDataManager.hasEntries) {
                SlideshowActivity.newIntent(OnboardingDataManager.entryData, authMode)
            } else {
                FirstOpenActivity.newIntent(authMode)
            }
        } else if (firstRun && OnboardingDataManager.hasEntries) {
            SlideshowActivity.newIntent(OnboardingDataManager.entryData, authMode)
        } else if (resources.getBoolean(R.bool.agreementScreen)){
            Intent(this, PasswordLoginActivity::class.java)
        }else {
            when (authMode) {
                AuthMode.Sms -> {
                    Intent(this, SmsLoginActivity::class.java)
                }
                AuthMode.Password -> {
                    Intent(this, PasswordLoginActivity::class.java)
                }
            }
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack; showMapScreen does the same.
        finish()
    }

    override fun showMapScreen() {
        Log.d("lanvavex", "showMapScreen")
        KotlinUtils.log("LoadingActivity.showMapScreen")
        // Any pending news entries are shown in a slideshow first; otherwise the map opens
        // directly.
        val intent = if (NewsDataManager.hasEntries) SlideshowActivity.newIntent(NewsDataManager.entryData) else Intent(this, MapActivity::class.java)
        startActivity(intent)
        finish()

    }

    /**
     * The update button does not tell the presenter anything, while both the later button and a
     * cancel report onUpdateRejected.
     */
    override fun showUpdateAppMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.new_version_dialog_title)
        builder.setMessage(R.string.new_version_dialog_message)
        builder.setPositiveButton(R.string.new_version_dialog_update_button_label) { _,_ ->
            val packageName = this.packageName
            try {
                // The market scheme opens the store app. When no app handles it,
                // ActivityNotFoundException falls back to the web page for the same package name.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
        builder.setNegativeButton(R.string.new_version_dialog_later_cancel_button_label) { _,_ ->
            loadingPresenter.onUpdateRejected()
        }
        builder.setOnCancelListener {
            loadingPresenter.onUpdateRejected()
        }
        builder.show()
    }

    override fun setBluetoothControlState(bluetoothState: Int) {
        findViewById<CarBluetoothControlButton>(R.id.bluetoothControlButton).setState(bluetoothState)
    }

    override fun showCarBluetoothError(errorCode: Int) {
        CarBluetoothControlUtil.showCarBluetoothError(this, errorCode)
    }

    /**
     * Asks for fine and coarse location together; the rationale check looks only at coarse. The
     * result comes back to onRequestPermissionsResult with code 0, which needs both permissions
     * granted.
     */
    override fun requestBluetoothPermission() {
        val initialPerms: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            CarBluetoothControlUtil.showBluetoothPermissionRationaleDialog(this,
                    DialogInterface.OnClickListener { _, _ -> requestLocationPermission(initialPerms) }
            )
        } else {
            requestLocationPermission(initialPerms)
        }
    }

    private fun requestLocationPermission(permissions: Array<String>) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_BLUETOOTH_LOCATION_PERMISSION)
    }

    override fun requestEnableLocation() {
        CarBluetoothControlUtil.requestEnableLocation(this)
    }

    /**
     * With no region, a saved city means loading continues, and no saved city means the manual
     * LocationFragment picker opens. With a region, the saved city wins; otherwise missing
     * coordinates open the picker, and coordinates open a yes/no dialog naming the detected
     * region.
     */
    override fun nextActivity(state: State, region: Location?, countryID: String, cord: Coordinates?) {

        // With no detected region but a saved city, loading continues with the saved city.
        if (region == null && cityID.isNotEmpty()) {
            loadingPresenter.onProcessLoadingWithRegionSelection()
            return
        }
        if (region == null && cityID.isEmpty()){
            LocationFragment.show(supportFragmentManager, false, this)
            return
        }
        val language = applicationContext.resources.configuration.locale.language
        // Region name in the current locale's language, falling back to English
        var c: String? = ""
        // region cannot be null here, because both null cases above return. The first name key
        // contained in the language code is used: language "de" with keys {"en", "de"} gives the
        // "de" name.
        for (key in region!!.name.keys) {
            if (language.contains(key)) {
                c = region.name[key]
                break
            }
        }
        if (c.isNullOrEmpty()) {
            c = region.name["en"]
        }
        when(state){
            State.OPEN_REGION_SELECTION -> {
                if (cityID.isNotEmpty()) {
                    // A different detected region leaves baseUrl unchanged, but loading still
                    // continues with the saved city.
                    if (region.id == cityID){
                        Constants.baseUrl = region.url
                    }
                    loadingPresenter.onProcessLoadingWithRegionSelection()
                }else if (cord == null){
                    LocationFragment.show(supportFragmentManager, false, this)
                }else {
                    val dialog = DialogRegionSelection.getDialogAlertAndroid(
                        c,
                        getString(R.string.yes),
                        getString(R.string.no),
                        object : DialogAndroidAlert.DelegateDialogAndroid {
                            override fun onSuccess() {
                                // Confirming stores the region as the saved city and points
                                // baseUrl at its server before loading continues.
                                Preferences.city = region.id
                                Constants.baseUrl = region.url
                                loadingPresenter.onProcessLoadingWithRegionSelection()
                            }

                            override fun onCancel() {
                                LocationFragment
                                    .show(
                                        supportFragmentManager,
                                        false,
                                        this@LoadingActivity
                                    )
                            }
                        }
                    )
                    // The dialog cannot be dismissed, so the user has to choose yes or no.
                    dialog.isCancelable = false
                    dialog.show(supportFragmentManager, "Location")
                }
            }
            State.REQUEST_BRANDING_SETTINGS -> {
                loadingPresenter.onProcessLoadingWithRegionSelection()
            }
        }

    }

    override fun successRequestFirebase() {

        // Gson returns null for null or empty JSON, so global may be null; without a global
        // config, non-any-brand builds skip region selection.
        val global = CarBookingResponseData.gson.fromJson(
            loadingPresenter.configRepository.global, Global::class.java
        )

        // Region selection runs for any-brand builds, or when the global config asks for
        // selectOnStart.
        if ((!resources.getBoolean(R.bool.is_any_brand))&&(global == null || !global.selectOnStart)) {
            loadingPresenter.onProcessLoadingWithRegionSelection()
        } else {
            cityID = Preferences.city
            // The activity itself is passed as the service delegate. The location read here may be
            // null and is passed on as is; updateWithCoordinate later repeats the check with fresh
            // coordinates and the same cityID.
            val locationServiceImpl = LocationServiceImpl(this)
            locationServiceImpl.location?.let {
                Log.d("Coordinate", "${it.latitude}${it.longitude}")
            }
            val locale = applicationContext.resources.configuration.locale

            loadingPresenter.checkRegionSelection(
                baseContext,
                locale,
                locationServiceImpl.location,
                cityID
            )
        }
    }

    override fun updateWithCoordinate(location: android.location.Location?) {
        val cord = location?.let {
            Log.d("Coordinate", "${it.latitude}${it.longitude}")
            Coordinates(it.latitude, it.longitude)
        }
        val locale = applicationContext.resources.configuration.locale
        loadingPresenter.checkRegionSelection(baseContext, locale, cord, cityID)
    }

    /**
     * Waits one minute, then shows the retry dialog on the main thread. The subscription is added
     * to startDisposable, so disposing it before the minute is up cancels the dialog. Retry goes
     * straight to region-based loading, and cancel closes the activity.
     */
    override fun showRetry() {
        Observable.just(Unit).delay(1,TimeUnit.MINUTES).observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                DialogAndroidAlert.getDialogAlertAndroid("Could not load data. Would you like to retry?",getString(R.string.dialog_ok),getString(R.string.cancel),object :
                    DialogAndroidAlert.DelegateDialogAndroid{
                    override fun onSuccess() {
                      loadingPresenter.onProcessLoadingWithRegionSelection()
                    }

                    override fun onCancel() {
                        this@LoadingActivity.finish()
                    }
                }).show(supportFragmentManager,"retry")
            }.addTo(startDisposable)
    }

    override fun chatRegistration() {
        // Unlike the login and map routes, this leaves the loading screen running underneath.
        this.startActivity(ChatRegistrationActivity.newIntent())
    }
    // endregion
    companion object {

        const val REFERRER_REGISTRATION_KEY = "referrerRegistration"
        /**
         * The two request codes keep the Bluetooth and startup location flows apart in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_BLUETOOTH_LOCATION_PERMISSION = 0
        private const val MY_PERMISSIONS_REQUEST_LOCATION = 99
        var launched = false
            private set

        /**
         * Builds the intent from the application instance, so callers need no context of their
         * own.
         */
        fun newIntent(): Intent {
            return Intent(LanvaVexApplication.getInstance(), LoadingActivity::class.java)
        }
    }
}
