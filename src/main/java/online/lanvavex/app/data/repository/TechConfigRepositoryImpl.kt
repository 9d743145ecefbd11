/*
 * Wraps another ConfigRepository and passes every setting and cache update through to it, except
 * the base URL, which always comes from DevConfig. Callers see the wrapped repository's values for
 * everything but the backend address.
 */
package online.lanvavex.app.data.repository

import android.util.Log

import online.lanvavex.app.DevConfig

/**
 * configRepository is the delegate. Nothing is cached here, so each property read asks the
 * delegate at that moment.
 */
class TechConfigRepositoryImpl(private val configRepository: ConfigRepository) : ConfigRepository {

    /**
     * Logs on every read and ignores the delegate's own baseUrl, so neither the delegate nor
     * updateCache can change the address returned here.
     */
    override val baseUrl: String
        get() {
            Log.d(TAG, "Return BaseUrl from TechRepositoryImpl: ${DevConfig.baseUrl}")
            return DevConfig.baseUrl
        }

    /**
     * From here down, each property returns the delegate's current value unchanged, nulls
     * included.
     */
    override val qualityControlContacts: String?
        get() = configRepository.qualityControlContacts

    override val actionBarRedirectToCardsList: Boolean
        get() = configRepository.actionBarRedirectToCardsList

    override val androidCarViewVersion: Long?
        get() = configRepository.androidCarViewVersion

    override val mapBoxKey: String?
        get() = configRepository.mapBoxKey

    override val mapBoxStyle: String
        get() = configRepository.mapBoxStyle

    override val qrFeatureAvailable: Boolean
        get() = configRepository.qrFeatureAvailable

    override val telegramBotContacts: String?
        get() = configRepository.telegramBotContacts

    override val isShowPenalty: Boolean
        get() = configRepository.isShowPenalty

    override val isFiltersVisible: Boolean
        get() = configRepository.isFiltersVisible

    override val isShowFinishFuel: Boolean
        get() = configRepository.isShowFinishFuel

    override val technicianFuleLevelLow: Int
        get() = configRepository.technicianFuleLevelLow

    override val scanBankCard: Boolean
        get() = configRepository.scanBankCard

    override val technicianFuleLevelMedium: Int
        get() = configRepository.technicianFuleLevelMedium

    override val technicianFuleLevelHigh: Int
        get() = configRepository.technicianFuleLevelHigh

    override val latestAppVersion: Long
        get() = configRepository.latestAppVersion

    override val nextAppUrl: String
        get() = configRepository.nextAppUrl

    override val showDebtAlert: Boolean
        get() = configRepository.showDebtAlert

    override val selectNearestCarOnAppStart: Boolean
        get() = configRepository.selectNearestCarOnAppStart

    override val testAnalyticsUrl: String
        get() = configRepository.testAnalyticsUrl

    override val testAnalyticsAaId: String
        get() = configRepository.testAnalyticsAaId

    override val largeSide: Int
        get() = configRepository.largeSide

    override val defectsEmail: String
        get() = configRepository.defectsEmail

    override val logEmail: String
        get() = configRepository.logEmail

    override val showRefreshButton: Boolean
        get() = configRepository.showRefreshButton

    override val showSendLog: Boolean
        get() = configRepository.showSendLog

    override val qualityImage: Int
        get() = configRepository.qualityImage

    override val global: String
        get() = configRepository.global

    override val showTaxiDistance: Double
        get() = configRepository.showTaxiDistance

    override val askForPhotosOnPark: Boolean
        get() = configRepository.askForPhotosOnPark

    override val askForPhotosOnFinishFromPark: Boolean
        get() = configRepository.askForPhotosOnFinishFromPark

    override val askForPhotosOnFinishFromDrive: Boolean
        get() = configRepository.askForPhotosOnFinishFromDrive

    override val androidSignupChat: Boolean
        get() = configRepository.androidSignupChat

    override val cpApi: Boolean
        get() = configRepository.cpApi

    override val googlePay: Boolean
        get() = configRepository.googlePay

    /**
     * The map choice and its raw string form are both passed through as they are. Nothing here
     * reconciles them with each other.
     */
    override val androidMap: ConfigRepository.MapType
        get() = configRepository.androidMap

    override val androidMapType: String?
        get() = configRepository.androidMapType

    override val hasFuelList: Boolean
        get() = configRepository.hasFuelList

    /**
     * Refreshing is left entirely to the delegate, which receives the callback unchanged.
     * Afterwards the delegate's new values show through these getters, while baseUrl stays on
     * DevConfig.
     */
    override fun updateCache(updateCacheCallback: ConfigRepository.UpdateCacheCallback) {
        configRepository.updateCache(updateCacheCallback)
    }

    /**
     * Same log tag as SessionRepositoryImpl, so messages from both classes appear under one
     * filter.
     */
    companion object {
        private const val TAG = "fleetapp"
    }
}
