/*
 * Serves the app's remotely tunable settings from Firebase Remote Config, with local defaults and
 * extra fallbacks for some values. The constructor sets the defaults map and settings on the
 * shared Remote Config instance, logs the last fetch status and takes a one-time snapshot of
 * selectNearestCarOnAppStart. updateCache fetches new values only when the device is online and
 * activates them when the fetch completes. After that, each property getter reads the current
 * activated value. A few getters also use other sources: Constants, DevConfig, user settings,
 * cached branding info or string resources.
 */
package online.lanvavex.app.data.repository

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.Settings
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.DevConfig
import online.lanvavex.app.R
import online.lanvavex.app.data.NetworkConnectivityService
import online.lanvavex.app.presentation.di.ConfigComponent
import online.lanvavex.app.presentation.di.ConfigScope
import online.lanvavex.app.presentation.di.Injector

/**
 * Implements ConfigRepository on top of Firebase Remote Config. The constructor context supplies
 * the default strings. networkConnectivityService decides whether updateCache may fetch, and
 * userSettingsRepository is read only by androidSignupChat.
 */
@ConfigScope
class ConfigRepositoryFirebaseImpl(context: Context, private val networkConnectivityService: NetworkConnectivityService, private val userSettingsRepository: UserSettingsRepository) : ConfigRepository {
    private var _Context = context
    /**
     * Passed to fetch as the cache expiration in seconds, so a stored fetch newer than 10 seconds
     * is reused instead of asking the server again.
     */
    private val CACHE_EXPIRATION: Long = 10 // seconds

    /**
     * FirebaseRemoteConfig.getInstance() returns the process-wide default instance, so the
     * defaults and settings applied in init are shared with any other code that uses it.
     */
    private val firebaseRemoteConfig: FirebaseRemoteConfig
    private val defaultConfig: Map<String, Any>

    /**
     * Read once at construction, so a later updateCache does not change what
     * selectNearestCarOnAppStart returns for this instance.
     */
    private val selectNearestCarOnAppStartValue: Boolean

    companion object {}

    init {
        // Getters return these values until a fetched value for the same key is activated. Keys
        // such as nextAppUrl and mapboxKey are not listed, so getString returns an empty string
        // for them, and their getters fall back to other sources.
        defaultConfig = mapOf(
            "baseUrl" to context.getString(R.string.server_url_value),
            "latestAndroidAppVersion" to 5125,
            "showRefresh" to true,
            "taxiDistance" to 2000,
            "defectsEmail" to context.getString(R.string.supportEmail),
            "qualityControlContacts" to context.getString(R.string.supportPhoneNumber),
            "telegramBotContact" to context.getString(R.string.supportPhoneNumber),
            "hasFuelList" to false,
            "isShowPenalty" to true,
            "androidPhotoSize" to 600,
            "qualityImage" to 85,
            "isShowFinishFuel" to false,
            "locations" to "",
            "cpApi" to true,
            "selectNearestCarOnAppStart" to true,
            "scanBankCard" to false,
            "logEmail" to context.getString(R.string.supportEmail),
            "showDebtAlert" to false,
            "askForPhotosOnPark" to true,
            "askForPhotosOnFinishFromPark" to false,
            "askForPhotosOnFinishFromDrive" to true,
            "androidMapType" to "",
            "askForPhotosOnFinishFromDrive" to true,
            "showDebtAlert" to false,
            "androidSignupChat" to false,
            "showSendLog" to true,
            "qrFeatureAvailable" to false,
            "isFiltersVisible" to true,
            "googlePay" to false,
            "androidCarViewVersion" to 4,
            "mapboxStyle" to context.getString(R.string.mapboxStyle),
            "testAnalyticsAaid" to "",
            "testAnalyticsUrl" to "",
            "technicianFuleLevelLow" to 25,
            "technicianFuleLevelMedium" to 50,
            "technicianFuleLevelHigh" to 75,
            "actionBarRedirectToCardsList" to false
            )

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Defaults must be set before the getters run, because logLastFetchStatus below and the
        // snapshot at the end of init already read values.
        firebaseRemoteConfig.setDefaults(defaultConfig)
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        firebaseRemoteConfig.setConfigSettings(configSettings)
        logLastFetchStatus()

        selectNearestCarOnAppStartValue = firebaseRemoteConfig.getBoolean("selectNearestCarOnAppStart")
    }

    fun get_Context(): Context{
        return _Context
    }

    /**
     * Replaces the context used by mapBoxKey for its string-resource fallback. The defaults built
     * in init keep the strings from the constructor context.
     */
    fun set_Context(context: Context){
        _Context = context
    }

    override fun updateCache(updateCacheCallback: ConfigRepository.UpdateCacheCallback) {
        // When offline, no fetch is started and the caller gets onDataNotAvailable right away.
        if (!networkConnectivityService.isConnected) {
            updateCacheCallback.onDataNotAvailable()
            return
        }

        firebaseRemoteConfig.fetch(CACHE_EXPIRATION)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                // onComplete runs whether the fetch succeeded or failed. The activation result is
                // only logged, and onSuccess is called in both cases.
                override fun onComplete(task: Task<Void>) {
                    val isSuccess: Boolean = firebaseRemoteConfig.activateFetched()
                    Log.d("rentapp", javaClass.simpleName + " fetched config activated - " + isSuccess)
                    logLastFetchStatus()
                    updateCacheCallback.onSuccess()
                }
            })
    }

    /**
     * Priority order: a non-empty region-selected Constants.baseUrl, then DevConfig.baseUrl in
     * tech mode, then the remote value, which defaults to the server_url_value resource.
     */
    override val baseUrl: String
        get() {
            if (Constants.isUseRegionSelection && Constants.baseUrl.length > 0) {
                return Constants.baseUrl
            }

            if (DevConfig.isTechModeEnabled()) {
                return DevConfig.baseUrl
            }

            return firebaseRemoteConfig.getString("baseUrl")
        }

    override val latestAppVersion: Long get() {
        return firebaseRemoteConfig.getLong("latestAndroidAppVersion")
    }

    override val showRefreshButton: Boolean get() {
        return firebaseRemoteConfig.getBoolean("showRefresh")
    }

    /**
     * The default is stored as the Int 2000, and getDouble reads it as 2000.0.
     */
    override val showTaxiDistance: Double
        get() {
            return firebaseRemoteConfig.getDouble("taxiDistance")
        }
    override val qualityControlContacts: String
        get() {
            return firebaseRemoteConfig.getString("qualityControlContacts")!!
        }

    override val defectsEmail: String
        get() {
            return firebaseRemoteConfig.getString("defectsEmail")!!
        }

    override val telegramBotContacts: String
        get() {
            return firebaseRemoteConfig.getString("telegramBotContact")!!
        }


    override val hasFuelList: Boolean get() {
        return firebaseRemoteConfig.getBoolean("hasFuelList")
    }

    override val isShowFinishFuel: Boolean get() {
        return firebaseRemoteConfig.getBoolean("isShowFinishFuel")
    }

    override val global: String
        get() {
            return firebaseRemoteConfig.getString("locations")!!
        }

    /**
     * Takes androidPhotoSize (default 600) as a Long and narrows it to Int.
     */
    override val largeSide: Int
        get() {
            return firebaseRemoteConfig.getLong("androidPhotoSize").toInt()
        }

    override val qualityImage: Int
        get() {
            return firebaseRemoteConfig.getLong("qualityImage").toInt()
        }

    override val isShowPenalty: Boolean get() {
        return firebaseRemoteConfig.getBoolean("isShowPenalty")
    }

    override val cpApi: Boolean
        get() {
            return firebaseRemoteConfig.getBoolean("cpApi")
        }

    /**
     * Returns the snapshot taken in init, not the current remote value.
     */
    override val selectNearestCarOnAppStart: Boolean get() {
        return selectNearestCarOnAppStartValue
    }

    override val scanBankCard: Boolean
        get() {
            return firebaseRemoteConfig.getBoolean("scanBankCard")
        }

    override val logEmail: String
        get() {
            return firebaseRemoteConfig.getString("logEmail")!!
        }

    override val showDebtAlert: Boolean get() {
        return firebaseRemoteConfig.getBoolean("showDebtAlert")
    }

    override val askForPhotosOnPark: Boolean get() {
        return firebaseRemoteConfig.getBoolean("askForPhotosOnPark")
    }

    override val askForPhotosOnFinishFromPark: Boolean get() {
        return firebaseRemoteConfig.getBoolean("askForPhotosOnFinishFromPark")
    }

    override val askForPhotosOnFinishFromDrive: Boolean get() {
        return firebaseRemoteConfig.getBoolean("askForPhotosOnFinishFromDrive")
    }

    override val androidMapType: String get() {
        return firebaseRemoteConfig.getString("androidMapType")
    }

    /**
     * True if either the remote flag or the user's beta-functions setting is on. Example: remote
     * false with beta enabled gives true.
     */
    override val androidSignupChat: Boolean get() {
        return firebaseRemoteConfig.getBoolean("androidSignupChat") || userSettingsRepository.isBetaFunctionsEnabled
    }

    override val showSendLog: Boolean get() {
        return firebaseRemoteConfig.getBoolean("showSendLog")
    }

    override val qrFeatureAvailable: Boolean get() {
        return firebaseRemoteConfig.getBoolean("qrFeatureAvailable")
    }

    override val isFiltersVisible: Boolean get() {
        return firebaseRemoteConfig.getBoolean("isFiltersVisible")
    }

    /**
     * getLong always yields a number here, 4 by default.
     */
    override val androidCarViewVersion: Long? get() {
        return firebaseRemoteConfig.getLong("androidCarViewVersion")
    }

    override val googlePay: Boolean get() {
        return firebaseRemoteConfig.getBoolean("googlePay")
    }

    override val testAnalyticsUrl: String get() {
        return firebaseRemoteConfig.getString("testAnalyticsUrl")
    }

    override val testAnalyticsAaId: String get() {
        return firebaseRemoteConfig.getString("testAnalyticsAaid")
    }

    override val mapBoxStyle: String get() {
        return firebaseRemoteConfig.getString("mapboxStyle")
    }

    /**
     * These three thresholds default to 25, 50 and 75. Nothing here checks that low < medium <
     * high.
     */
    override val technicianFuleLevelLow: Int get() {
        return firebaseRemoteConfig.getLong("technicianFuleLevelLow").toInt()
    }

    override val technicianFuleLevelMedium: Int get() {
        return firebaseRemoteConfig.getLong("technicianFuleLevelMedium").toInt()
    }

    override val technicianFuleLevelHigh: Int get() {
        return firebaseRemoteConfig.getLong("technicianFuleLevelHigh").toInt()
    }

    override val actionBarRedirectToCardsList: Boolean get() {
        return firebaseRemoteConfig.getBoolean("actionBarRedirectToCardsList")
    }

    /**
     * The config component is resolved through Injector on every read, so the freshest cached
     * branding info is used.
     */
    override val nextAppUrl: String
        get() {
            val configComponent: ConfigComponent = Injector.getInstance().provideConfigComponent()

            val brandingInfo: BrandingInfo? = configComponent.brandingDataRepository.cachedBrandingInfo

            val settings: Settings? = brandingInfo?.settings

            var nextAppUrl = settings?.nextAppUrl

            // TextUtils.isEmpty treats null and "" alike. Missing branding info, missing settings
            // or an empty nextAppUrl all fall through to the remote value.
            if (TextUtils.isEmpty(nextAppUrl)) {
                nextAppUrl = firebaseRemoteConfig.getString("nextAppUrl")
            }

            // The remote key has no default, so without a fetched value this hard-coded address is
            // returned.
            if (TextUtils.isEmpty(nextAppUrl)) {
                nextAppUrl = "https://app.example/distrib/"
            }

            // The `!!` cannot throw here, because the empty check above always leaves a non-empty
            // string.
            return nextAppUrl!!
        }

    override val mapBoxKey: String
        get() {
            // mapboxKey has no default, so before a fetched value exists this is empty and the
            // mapboxToken resource from the current _Context is used.
            var key: String? = firebaseRemoteConfig.getString("mapboxKey")
            if (TextUtils.isEmpty(key)) {
                key = _Context.getString(R.string.mapboxToken)
            }
            return key!!
        }

    /**
     * Writes the last fetch status and a few current values to the debug log. It is called at
     * construction and after each completed fetch.
     */
    private fun logLastFetchStatus() {
        val info: FirebaseRemoteConfigInfo = firebaseRemoteConfig.info
        val result: String
        // Any status outside the four known constants is reported as "Undefined".
        result = when (info.lastFetchStatus) {
            FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS -> "Success"
            FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE -> "Failure"
            FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED -> "Throttled"
            FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET -> "No fetch yet"
            else -> "Undefined"
        }

        Log.d("rentapp", javaClass.simpleName + " last remote config fetch status: " + result)
        // Uses the public getters, so the logged baseUrl follows the same Constants and DevConfig
        // priority as callers see.
        Log.d("rentapp", javaClass.simpleName + " baseUrl: " + baseUrl + "/n latest app version: " + latestAppVersion
                + "/n show refresh button: " + showRefreshButton + "/n show taxi distance: " + showTaxiDistance)
    }
}
