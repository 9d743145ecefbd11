/*
 * Supplies app settings from AGConnect remote config, falling back to the built-in defaults map
 * until fetched values are applied. Construction registers the defaults and reads
 * selectNearestCarOnAppStart once. Every other property reads the config on each access, so values
 * applied by updateCache show up on the next read. Callers learn the outcome of updateCache only
 * through its callback. Some properties check other sources first: baseUrl prefers region or
 * developer settings, nextAppUrl prefers cached branding data, and mapBoxKey falls back to a
 * string resource.
 */
package online.lanvavex.app.data.repository

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.huawei.agconnect.remoteconfig.AGConnectConfig

import online.lanvavex.app.Constants
import online.lanvavex.app.DevConfig
import online.lanvavex.app.R
import online.lanvavex.app.data.NetworkConnectivityService
import online.lanvavex.app.presentation.di.ConfigScope
import online.lanvavex.app.presentation.di.Injector

/**
 * Implements ConfigRepository on AGConnect remote config, scoped by ConfigScope, with the
 * connectivity and settings services handed in by the caller.
 */
@ConfigScope
class ConfigRepositoryHuaweiImpl(
    context: Context,
    private val networkConnectivityService: NetworkConnectivityService,
    private val userSettingsRepository: UserSettingsRepository
) : ConfigRepository {

    companion object {
        /**
         * Interval handed to every fetch call made by updateCache.
         */
        private const val CACHE_EXPIRATION: Long = 10
    }

    /**
     * Kept after construction so mapBoxKey can read its fallback string resource.
     */
    var _Context: Context = context

    /**
     * Values every getter returns until fetched values are applied. Keys not listed here, such as
     * nextAppUrl and mapboxKey, have no default, so their getters check for an empty result.
     */
    private val defaultConfig = mapOf(
        "baseUrl" to context.getString(R.string.server_url_value),
        "latestAndroidAppVersion" to 0x1405,
        "showRefresh" to true,
        "taxiDistance" to 2000,
        "defectsEmail" to context.getString(R.string.supportEmail),
        "qualityControlContacts" to context.getString(R.string.supportPhoneNumber),
        "telegramBotContact" to context.getString(R.string.supportPhoneNumber),
        "hasFuelList" to false,
        "isShowPenalty" to true,
        "androidPhotoSize" to 600,
        "qualityImage" to 85,
        "isShowFinishFuel" to true,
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

    /**
     * Obtained once from AGConnectConfig.getInstance and used by the init block, updateCache and
     * every getter.
     */
    private val huaweiRemoteConfig: AGConnectConfig = AGConnectConfig.getInstance()
    override val selectNearestCarOnAppStart: Boolean

    init {
        // Defaults must be applied before the read below, or selectNearestCarOnAppStart would not
        // start from its default of true.
        huaweiRemoteConfig.applyDefault(this.defaultConfig)
        // Read only here, so a later successful updateCache does not change this value for the
        // life of the instance.
        selectNearestCarOnAppStart = huaweiRemoteConfig.getValueAsBoolean("selectNearestCarOnAppStart")
    }

    override fun updateCache(updateCacheCallback: ConfigRepository.UpdateCacheCallback) {
        // When offline, no fetch is attempted and the callback gets onDataNotAvailable right away,
        // on the calling thread.
        if (networkConnectivityService.isConnected) {
            val task = huaweiRemoteConfig.fetch(CACHE_EXPIRATION)

            // Fetched values take effect only after apply. onSuccess comes after that, so a caller
            // reacting to it already reads the new values.
            task.addOnSuccessListener {
                huaweiRemoteConfig.apply(it)
                updateCacheCallback.onSuccess()
            }

            // A failed fetch logs, and the callback gets onDataNotAvailable.
            task.addOnFailureListener {
                Log.d("HuaweiRemoteConfigLog", it.message.toString())
                updateCacheCallback.onDataNotAvailable()
            }
        } else updateCacheCallback.onDataNotAvailable()
    }

    override val baseUrl: String get() {
        // With region selection on and Constants.baseUrl set, that address wins even in tech mode.
        // If it is empty, tech mode gives DevConfig.baseUrl; otherwise remote config or the
        // resource default is used.
        return when {
            Constants.isUseRegionSelection && Constants.baseUrl.isNotEmpty() -> Constants.baseUrl
            DevConfig.isTechModeEnabled() -> DevConfig.baseUrl
            else -> huaweiRemoteConfig.getValueAsString("baseUrl")
        }
    }

    override val latestAppVersion: Long get() {
        return huaweiRemoteConfig.getValueAsLong("latestAndroidAppVersion")
    }

    override val showRefreshButton: Boolean get() {
        return  huaweiRemoteConfig.getValueAsBoolean("showRefresh")
    }

    /**
     * The default is stored as the int 2000 and read back as 2000.0.
     */
    override val showTaxiDistance: Double get() {
        return huaweiRemoteConfig.getValueAsDouble("taxiDistance")
    }

    override val qualityControlContacts: String get() {
        // The default comes from the support phone number resource, the same one that
        // telegramBotContact uses.
        return huaweiRemoteConfig.getValueAsString("qualityControlContacts")!!
    }

    override val defectsEmail: String get() {
        return huaweiRemoteConfig.getValueAsString("defectsEmail")!!
    }

    override val telegramBotContacts: String get() {
        return huaweiRemoteConfig.getValueAsString("telegramBotContact")!!
    }

    override val hasFuelList: Boolean get() {
        return huaweiRemoteConfig.getValueAsBoolean("hasFuelList")
    }

    override val isShowFinishFuel: Boolean get() {
        return huaweiRemoteConfig.getValueAsBoolean("isShowFinishFuel")
    }

    override val global: String get() {
        // Reads the locations key, whose default is an empty string.
        return huaweiRemoteConfig.getValueAsString("locations")!!
    }

    override val largeSide: Int get() {
        // The remote Long is narrowed to Int. The default is 600.
        return huaweiRemoteConfig.getValueAsLong("androidPhotoSize").toInt()
    }

    override val qualityImage: Int get() {
        // The default is 85, narrowed from Long like largeSide.
        return huaweiRemoteConfig.getValueAsLong("qualityImage").toInt()
    }

    override val isShowPenalty: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("isShowPenalty")
    override val cpApi: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("cpApi")
    override val scanBankCard: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("scanBankCard")
    override val logEmail: String
        get() = huaweiRemoteConfig.getValueAsString("logEmail")!!
    override val showDebtAlert: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("showDebtAlert")
    override val askForPhotosOnPark: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("askForPhotosOnPark")
    override val askForPhotosOnFinishFromPark: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("askForPhotosOnFinishFromPark")
    override val askForPhotosOnFinishFromDrive: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("askForPhotosOnFinishFromDrive")
    override val androidMapType: String
        get() = huaweiRemoteConfig.getValueAsString("androidMapType")
    override val androidSignupChat: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("androidSignupChat")
    override val showSendLog: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("showSendLog")
    override val qrFeatureAvailable: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("qrFeatureAvailable")
    override val isFiltersVisible: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("isFiltersVisible")
    override val androidCarViewVersion: Long
        get() = huaweiRemoteConfig.getValueAsLong("androidCarViewVersion")
    override val googlePay: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("googlePay")
    override val testAnalyticsUrl: String
        get() = huaweiRemoteConfig.getValueAsString("testAnalyticsUrl")
    override val testAnalyticsAaId: String
        get() = huaweiRemoteConfig.getValueAsString("testAnalyticsAaid")
    override val mapBoxStyle: String
        get() = huaweiRemoteConfig.getValueAsString("mapboxStyle")
    /**
     * The defaults for low, medium and high are 25, 50 and 75.
     */
    override val technicianFuleLevelLow: Int
        get() = huaweiRemoteConfig.getValueAsLong("technicianFuleLevelLow").toInt()
    override val technicianFuleLevelMedium: Int
        get() = huaweiRemoteConfig.getValueAsLong("technicianFuleLevelMedium").toInt()
    override val technicianFuleLevelHigh: Int
        get() = huaweiRemoteConfig.getValueAsLong("technicianFuleLevelHigh").toInt()
    override val actionBarRedirectToCardsList: Boolean
        get() = huaweiRemoteConfig.getValueAsBoolean("actionBarRedirectToCardsList")
    override val nextAppUrl: String
        get() {
            // Branding settings first, then remote config, then the built-in default
            val api = Injector.getInstance()
            // Looked up through Injector on each read, so branding data cached after construction
            // is picked up.
            val cachedBrandingInfo = api.provideConfigComponent().brandingDataRepository.cachedBrandingInfo
            val nextAppUrl = cachedBrandingInfo?.settings?.nextAppUrl

            // If branding has no nextAppUrl and remote config has none either (the key has no
            // default), the hard-coded address is returned. Any non-empty branding value is
            // returned as it is.
            return if (TextUtils.isEmpty(nextAppUrl)) {
                val remoteValue = huaweiRemoteConfig.getValueAsString("nextAppUrl")
                if (TextUtils.isEmpty(remoteValue)) "https://app.mobility.example/distrib/"
                else remoteValue

            } else nextAppUrl ?: ""
        }
    /**
     * Delegates to the ConfigRepository default implementation.
     */
    override val androidMap: ConfigRepository.MapType
        get() = super.androidMap

    override val mapBoxKey: String
        get() {
            // The mapboxKey key has no entry in the defaults map. It stays empty until a fetch
            // supplies it, and until then the mapboxToken resource is returned.
            val mapboxKey: String = huaweiRemoteConfig.getValueAsString("mapboxKey")
            return if (TextUtils.isEmpty(mapboxKey)) _Context.getString(R.string.mapboxToken)
            else mapboxKey
        }

    private fun logLastFetchStatus() {
        // The status text is fixed and does not come from the config.
        Log.d("fleetapp", "${ConfigRepositoryHuaweiImpl::class.java.simpleName} last remote config fetch status: Undefined")

        // Each value is read again through its getter at call time, so the log shows the values
        // currently in effect, including any baseUrl overrides.
        Log.d(
            "fleetapp", "${ConfigRepositoryHuaweiImpl::class.java.simpleName}" +
                    " baseUrl: $baseUrl" +
                    "/n latest app version: $latestAppVersion" +
                    "/n show refresh button: $showRefreshButton" +
                    "/n show taxi distance: $showTaxiDistance")
    }
}
