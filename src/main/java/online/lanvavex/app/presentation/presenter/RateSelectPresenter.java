/*
 * Loads the rates for the rate-selection screen and buys a ticket for a chosen rate on the car
 * currently selected on the map, reporting to RateSelectView through Moxy's view state. On the
 * first attach it sets whether rates can be selected from mIsActSigned, then fetches rates through
 * a callback. A boolean resource decides whether per-minute rates are removed before display.
 * onActSignChange keeps the flag and the view in step, and buyTicket runs its request on the IO
 * scheduler and handles the outcome on the Android main thread.
 */
package online.lanvavex.app.presentation.presenter;

import com.arellomobile.mvp.InjectViewState;
import android.content.Context;

import com.arellomobile.mvp.MvpPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import online.lanvavex.app.DataModels.AvailableRates;
import online.lanvavex.app.DataModels.BuyTicketResponse;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.PerMinuteRateData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.net.BackendServiceKt;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.presentation.di.Injector;

@InjectViewState
public class RateSelectPresenter extends MvpPresenter<RateSelectView> {
    private final RestApi mBackendService;
    private BrandingDataRepository mBrandingDataRepository;
    private LocationService mLocationService;
    private Context mContext;
    /**
     * Starts true, so rate selection is enabled on first attach until onActSignChange reports
     * otherwise.
     */
    private boolean mIsActSigned = true;

    public RateSelectPresenter(RestApi backendService,
                        BrandingDataRepository brandingDataRepository,
                        LocationService locationService, Context context) {
        mBackendService = backendService;
        mBrandingDataRepository = brandingDataRepository;
        mLocationService = locationService;
        mContext = context;
    }

    @Override
    protected void onFirstViewAttach() {
        getViewState().enableRatesSelection(mIsActSigned);
        mBackendService.getRates(new RestApi.ResponseCallback<AvailableRates>() {
            @Override
            public void onSuccess(AvailableRates availableRates) {

                // When the is_any_time resource is true, only rate packs are shown, and the
                // received object is modified in place before being displayed.
                if (mContext.getResources().getBoolean(R.bool.is_any_time)) {

                    AvailableRates rates = getRatePacks(availableRates);
                    getViewState().showRates(rates);
                } else
                    getViewState().showRates(availableRates);
            }

            @Override
            public void onDataNotAvailable(int statusCode, String error) {
                getViewState().onRatesLoadingError();
            }
        });
    }

    public void onActSignChange(boolean isActSigned) {
        mIsActSigned = isActSigned;
        getViewState().enableRatesSelection(mIsActSigned);
    }

    public BrandingInfo getBranding() {
        return mBrandingDataRepository.getCachedBrandingInfo();
    }

    // Drops all per-minute rates, leaving only the rate packs
    private AvailableRates getRatePacks(AvailableRates availableRates) {
        ArrayList<PerMinuteRateData> mPerMinuteRates = availableRates.mPerMinuteRates;
        // Removing a list's elements from itself empties it, so the same AvailableRates instance
        // comes back with an empty per-minute list and its other fields untouched.
        mPerMinuteRates.removeAll(mPerMinuteRates);
        return availableRates;
    }

    public void buyTicket(String rateId) {
        CarData selectedCar = Injector.getInstance().provideMapComponent().getMapPresenter()
                .getSelectedCar();
        String carId;
        // With no car selected on the map, an empty id is sent instead of null.
        if (selectedCar != null){
            carId = selectedCar.getId();
        }else{

            carId = "";
        }
        // Observing on the main thread lets the callbacks below touch the view directly; a
        // throwable in the stream is shown through its message, just like an Error result.
        mBackendService.buyTicket(carId,
                rateId, mLocationService.getLocation())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result instanceof BackendServiceKt.Result.Success) {
                        BackendServiceKt.Result.Success success = (BackendServiceKt.Result.Success) result;
                        String message = ((BuyTicketResponse) success.getResponse()).getResponseData()
                                .getMessage();
                        // The view's buyTicket runs only when the response data reports success,
                        // and it runs before the message, which is shown in both cases.
                        if(((BuyTicketResponse) success.getResponse()).getResponseData().isSuccess()){
                            getViewState().buyTicket();
                        }
                        getViewState().showBuyTicketMessage(message);
                    } else if (result instanceof BackendServiceKt.Result.Error) {
                        // A backend error result carries its own message; a result of any other
                        // type is silently ignored.
                        String message = ((BackendServiceKt.Result.Error) result).getMessage();
                        getViewState().showBuyTicketMessage(message);
                    }
                }, e -> {getViewState().showBuyTicketMessage(e.getMessage());});
    }
}
