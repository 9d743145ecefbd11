/*
 * Declares access to the brand settings: a synchronous read of the cached copy, which may be null,
 * and an Observable of NullableWrapper values, so an absent setting can still be emitted. It also
 * declares an asynchronous request with a two-outcome callback, cache clearing, and a multiplier
 * switch reported through the presenter's callback.
 */
package online.lanvavex.app.data.repository;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.presentation.presenter.PersonalDataPresenterLK;
import online.lanvavex.app.utils.NullableWrapper;

/**
 * The brand's settings from the backend, cached on the device.
 */
public interface BrandingDataRepository {

    @Nullable
    BrandingInfo getCachedBrandingInfo();

    Observable<NullableWrapper<BrandingInfo>> getObservable();

    void requestBrandingInfo(LoadBrandingInfoCallback loadBrandingInfoCallback);

    void clearCache();

    void setMultiplier(String id, boolean enabled, PersonalDataPresenterLK.MultiplierCallback callback);

    interface LoadBrandingInfoCallback {
        void onResult(BrandingInfo brandingInfo);

        void onDataNotAvailable();
    }
}
