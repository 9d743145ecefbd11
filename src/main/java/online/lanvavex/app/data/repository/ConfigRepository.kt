/*
 * Declares the app configuration contract: a cache refresh reported through a two-method callback,
 * plus read-only settings for features, contacts, app updates, map provider, photo capture and
 * fuel thresholds. Only androidMap has a body here, deriving a MapType from androidMapType with a
 * string resource as fallback. The companion holds string constants named after the settings, and
 * several of their values differ from the property names.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R

interface ConfigRepository {
    interface UpdateCacheCallback {
        fun onSuccess()
        fun onDataNotAvailable()
    }

    fun updateCache(callback: UpdateCacheCallback)

    enum class MapType { MAPBOX, GOOGLE, OSM }

    val qrFeatureAvailable: Boolean

    val cpApi: Boolean

    val isFiltersVisible: Boolean

    val qualityControlContacts: String?

    val telegramBotContacts: String?

    val actionBarRedirectToCardsList: Boolean

    val selectNearestCarOnAppStart: Boolean

    val global: String

    val isShowFinishFuel: Boolean

    val isShowPenalty: Boolean

    val hasFuelList: Boolean

    /**
     * The three fuel threshold properties and their constant values share the spelling "Fule", so
     * search for that form.
     */
    val technicianFuleLevelHigh: Int

    val technicianFuleLevelMedium: Int

    val technicianFuleLevelLow: Int

    val testAnalyticsUrl: String

    val testAnalyticsAaId: String

    val latestAppVersion: Long

    val nextAppUrl: String

    val baseUrl: String

    val defectsEmail: String

    val logEmail: String

    val showSendLog: Boolean

    val showDebtAlert: Boolean

    val showRefreshButton: Boolean

    val scanBankCard: Boolean

    val googlePay: Boolean

    val showTaxiDistance: Double

    val mapBoxKey: String?

    val mapBoxStyle: String

    val androidMapType: String?

    /** Map type from config, falling back to the bundled default; unknown values mean OSM. */
    val androidMap: MapType
        get() {
            // Null and empty both fall through to the map_type string resource, so an empty config
            // value acts like a missing one; reading the resource needs
            // LanvaVexApplication.instance to be set.
            val mapboxMapType: String = androidMapType
                .takeIf { !it.isNullOrEmpty() }
                ?: LanvaVexApplication.instance.getResources().getString(R.string.map_type)
            // Matching is case-insensitive on the whole string: "MapBox" gives MAPBOX and
            // "GoogleMap" gives GOOGLE, but "google" or "mapbox-dark" give OSM; the resource
            // fallback goes through the same test.
            return when (mapboxMapType.lowercase()) {
                "mapbox" -> MapType.MAPBOX
                "googlemap" -> MapType.GOOGLE
                else -> MapType.OSM
            }
        }

    val largeSide: Int

    val qualityImage: Int

    val androidSignupChat: Boolean

    val askForPhotosOnPark: Boolean

    val askForPhotosOnFinishFromPark: Boolean

    val askForPhotosOnFinishFromDrive: Boolean

    val androidCarViewVersion: Long?

    companion object {
        const val QR_FEATURE_AVAILABLE: String = "qrFeatureAvailable"
        const val CP_API: String = "cpApi"
        const val IS_FILTERS_VISIBLE: String = "isFiltersVisible"
        const val BASE_URL: String = "baseUrl"

        const val GOOGLE_PAY: String = "googlePay"
        const val MAPBOX_STYLE: String = "mapboxStyle"

        const val QUALITY_CONTROL_CONTACTS: String = "qualityControlContacts"
        // The value is singular "telegramBotContact", while the property is telegramBotContacts.
        const val TELEGRAM_BOT_CONTACTS: String = "telegramBotContact"

        const val ACTION_BAR_REDIRECT_TO_CARDS_LIST: String = "actionBarRedirectToCardsList"
        const val SELECT_NEAREST_CAR_ON_APP_STARTUP: String = "selectNearestCarOnAppStart"

        // Holds "locations", a name unlike that of the global property.
        const val GLOBAL: String = "locations"

        const val HAS_FUEL_LIST: String = "hasFuelList"
        const val IS_SHOW_FINISH_FUEL: String = "isShowFinishFuel"
        const val TECHNICIAN_FUEL_LEVEL_HIGH: String = "technicianFuleLevelHigh"
        const val TECHNICIAN_FUEL_LEVEL_MEDIUM: String = "technicianFuleLevelMedium"
        const val TECHNICIAN_FUEL_LEVEL_LOW: String = "technicianFuleLevelLow"

        const val SHOW_PENALTY: String = "isShowPenalty"


        const val TEST_ANALYTICS_URL: String = "testAnalyticsUrl"

        // The value spells "Aaid" with a lower-case i, unlike the property testAnalyticsAaId.
        const val TEST_ANALYTICS_AAID: String = "testAnalyticsAaid"

        // The value adds "Android" to the name, while the property is latestAppVersion, typed
        // Long.
        const val LATEST_ANDROID_APP_VERSION: String = "latestAndroidAppVersion"
        const val NEXT_APP_URL: String = "nextAppUrl"

        const val DEFECTS_EMAIL: String = "defectsEmail"
        const val LOG_EMAIL: String = "logEmail"
        const val SHOW_SEND_LOG: String = "showSendLog"

        const val SHOW_DEBT_ALERT: String = "showDebtAlert"

        // Shorter than the property name showRefreshButton.
        const val SHOW_REFRESH_BUTTON: String = "showRefresh"

        const val ASK_FOR_PHOTOS_ON_PARK: String = "askForPhotosOnPark"

        const val ASK_FOR_PHOTOS_ON_FINISH_FROM_PARK: String = "askForPhotosOnFinishFromPark"
        const val ASK_FOR_PHOTOS_ON_FINISH_FROM_DRIVE: String = "askForPhotosOnFinishFromDrive"

        const val SCAN_BANK_CARD: String = "scanBankCard"

        // Holds "taxiDistance", while showTaxiDistance is a Double rather than a flag.
        const val SHOW_TAXI_DISTANCE: String = "taxiDistance"

        const val MAPBOX_KEY: String = "mapboxKey"

        const val ANDROID_MAP_TYPE: String = "androidMapType"

        // Named for largeSide but holds "androidPhotoSize".
        const val LARGE_SIDE: String = "androidPhotoSize"

        const val QUALITY_IMAGE: String = "qualityImage"

        const val ANDROID_SIGNUP_CHAT: String = "androidSignupChat"

        const val ANDROID_CAR_VIEW_VERSION: String = "androidCarViewVersion"
    }
}
