/*
 * Fetches branding settings from the backend through RestApi, keeps the latest result in a
 * PaperCache stored under "brandingInfo", and exposes it both as a current value and as an
 * observable. A successful fetch writes the cache before notifying the caller. A failed fetch
 * leaves the previous cached value in place. Each outcome is also recorded as an analytics flag,
 * while multiplier changes go to the backend without touching the cache.
 */
package online.lanvavex.app.data.repository

import io.reactivex.Observable
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.local.PaperCache
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.presentation.presenter.PersonalDataPresenterLK
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper

class BrandingDataRepositoryImpl(
    private val backendService: RestApi,
    private val analyticAggregator: AnalyticAggregator
) : BrandingDataRepository {

    private val cache = PaperCache(KEY_BRANDING_INFO, BrandingInfo::class.java)

    /**
     * Taken from the cache once when the repository is built, so every getObservable call returns
     * this same instance.
     */
    private val observable: Observable<NullableWrapper<BrandingInfo>> = cache.observable

    override fun getObservable(): Observable<NullableWrapper<BrandingInfo>> = observable

    init {
        KotlinUtils.log("BrandingDataRepositoryImpl.constructor (${hashCode()})")
    }

    override fun getCachedBrandingInfo(): BrandingInfo? = cache.value

    override fun requestBrandingInfo(loadBrandingInfoCallback: BrandingDataRepository.LoadBrandingInfoCallback) {
        KotlinUtils.log("BrandingDataRepositoryImpl.requestBrandingInfo (${hashCode()})")
        backendService.getBrandingSettings(object : RestApi.ResponseCallback<BrandingInfo> {
            override fun onSuccess(brandingInfo: BrandingInfo) {
                KotlinUtils.log("BrandingDataRepositoryImpl.getCachedBrandingInfo.onSuccess (${hashCode()})")
                analyticAggregator.setCustomData("is_branding_info_fetched", true)
                // Written before onResult so that a callback reading getCachedBrandingInfo already
                // sees the new value.
                cache.value = brandingInfo
                loadBrandingInfoCallback.onResult(brandingInfo)
            }

            override fun onDataNotAvailable(errorCode: Int, errorMessage: String) {
                KotlinUtils.log("BrandingDataRepositoryImpl.getCachedBrandingInfo.onSuccess (${hashCode()}) ${(cache.value != null)}")
                // The cache is not cleared on failure, so getCachedBrandingInfo keeps the last
                // successful result; errorCode and errorMessage are dropped and the caller only
                // learns that no data came.
                analyticAggregator.setCustomData("is_branding_info_fetched", false)
                loadBrandingInfoCallback.onDataNotAvailable()
            }
        })
    }

    override fun clearCache() {
        KotlinUtils.log("BrandingDataRepositoryImpl.clearCache (${hashCode()})")
        cache.value = null
    }

    override fun setMultiplier(
        id: String,
        enabled: Boolean,
        callback: PersonalDataPresenterLK.MultiplierCallback
    ) {
        // The returned UserData is ignored and both outcomes reach the presenter callback with an
        // empty string, so callers only learn success or failure.
        backendService.setMultiplier(id, enabled, object : RestApi.ResponseCallback<UserData> {
            override fun onDataNotAvailable(errorCode: Int, errorMessage: String) {
                callback.onFail("");
            }

            override fun onSuccess(userData: UserData) {
                callback.onSuccess("")
            }

        });
    }

    companion object {
        private const val KEY_BRANDING_INFO = "brandingInfo"
    }
}
