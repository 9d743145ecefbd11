/*
 * Runs the car rental map screen: it turns taps from the view into repository, use-case and REST
 * calls and pushes the answers back through getViewState(). A data refresh fans out to zones,
 * places, cars and user data, and the user data then drives the order-related UI such as timers,
 * overrun and the info button. Rental actions (book, start, park, finish, horn, engine) go through
 * CarBookingInteractor and mostly end in a refresh. The selected car in mapPresenterKt, the rate
 * pack id, the car condition, the damage photos and the abonement flag are shared across these
 * steps.
 */
package online.lanvavex.app.presentation.presenter;

import com.arellomobile.mvp.InjectViewState;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.arellomobile.mvp.MvpPresenter;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.QrResultOkPredicate;
import online.lanvavex.app.Activities.QrActivity;
import online.lanvavex.app.Activities.RadarIntentStarter;
import online.lanvavex.app.Analytics;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.BuyTicketResponse;
import online.lanvavex.app.DataModels.CarBluetoothState;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.CarTicketData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.Global;
import online.lanvavex.app.DataModels.MagicButton;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.DataModels.RentByQrResponse;
import online.lanvavex.app.DataModels.RentReport;
import online.lanvavex.app.DataModels.SessionData;
import online.lanvavex.app.DataModels.SwitchInsuranceResponse;
import online.lanvavex.app.DataModels.SwitchTariffResponse;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.Zone;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.DebugMessages;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.WebClient;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.FeaturesManager;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.executor.Scheduler;
import online.lanvavex.app.data.net.BackendServiceKt;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.CarsRepository;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.FuelStationRepository;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.PlacesRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.data.repository.ZonesRepository;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;
import online.lanvavex.app.domain.interactor.CarBookingInteractor;
import online.lanvavex.app.domain.interactor.CheckPenaltyUseCase;
import online.lanvavex.app.domain.interactor.LogoutUseCase;
import online.lanvavex.app.domain.interactor.PayDebtUseCase;
import online.lanvavex.app.presentation.activity.BankCardsActivity;
import online.lanvavex.app.presentation.di.ActivityScope;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.DialogAndroidAlert;
import online.lanvavex.app.widgets.map.AbstractMapView;
import online.lanvavex.app.widgets.map.model.Route;
import rx_activity_result2.RxActivityResult;

@ActivityScope
@InjectViewState
public class MapPresenter extends MvpPresenter<MapView> implements NetworkConnectivityService.Observer {
    /**
     * Photos of damage reported before a start. onReportCarProblems replaces the whole list, and
     * it is cleared only after a successful park or finish, so the same list goes to startRent,
     * park and finishRent in between.
     */
    public List<Uri> mDamagePhotos = new ArrayList<>();
    /**
     * True while the order runs on a ticket. It is set when user data carries a carTicket or a
     * booking answers with a rate pack id, and reset by a plain booking or a finished rent. It
     * decides whether a failed start keeps the chosen pack and condition.
     */
    public boolean isAbonement = false;
    /**
     * Rate pack id sent with booking and start requests. It is set by onRatePicked, selectRate, a
     * booking reply or a non-empty ticket pack, and reset to empty after a successful start or
     * finish.
     */
    String mSelectedRatePackId = "";
    /**
     * Time in milliseconds of the last refreshData call; onNetworkStateChange compares it with
     * mRefreshDelay to decide whether a reconnect needs an immediate refresh.
     */
    long mLastRefresh;
    /**
     * 60 * 1000 ms, one minute: the period given to the refresh scheduler and the staleness limit
     * checked on reconnect.
     */
    long mRefreshDelay = 60 * 1000;
    /**
     * Lets refreshCars auto-select the nearest car only once: it turns false on the first
     * non-empty car list that arrives while the user has no order state.
     */
    public boolean needSelectNearestCar = true;
    /**
     * Condition reported for the car; sent with startRent and finishRent and cleared after either
     * succeeds.
     */
    public CarCondition mCarCondition;
    public final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Holds the selected car. Several car commands below call getSelectedCar().getId() without a
     * null check, so they expect a car to be selected first.
     */
    public MapPresenterKt mapPresenterKt = new MapPresenterKt(this);
    /**
     * Last connection state stored by the Bluetooth observer (0 unavailable, 1 disconnected, 2
     * connecting; 0 before any event) and passed to the confirm dialogs in onOpenCloseCarClick.
     * The car-state callback does not change it.
     */
    private int mCurrentBluetoothState;
    private NetworkConnectivityService mNetworkConnectivityService;
    public ConfigRepository configRepository;
    public SessionRepository sessionRepository;
    public UserSettingsRepository userSettingsRepository;
    private BrandingDataRepository mBrandingDataRepository;
    AttachBankCardUseCase mAttachBankCardUseCase;
    private CheckPenaltyUseCase mCheckPenaltyUseCase;
    private CarBookingInteractor mCarBookingInteractor;
    private Scheduler mRefreshScheduler;
    private PlacesRepository mPlacesRepository;
    private ZonesRepository mZonesRepository;
    private CarsRepository mCarsRepository;
    private FuelStationData mSelectedFuelStation;
    private FuelStationRepository mFuelStationRepository;
    private PayDebtUseCase mPayDebtUseCase;
    private AnalyticAggregator mAnalyticAggregator;
    private LogoutUseCase mLogoutUseCase;
    private CarBluetoothController mCarBluetoothController;
    /**
     * Collects every logCar message; a MissingCarException takes the collected text as its message
     * and starts a fresh builder.
     */
    private StringBuilder carLogBuilder = new StringBuilder();
    /**
     * Told how the finish started by finishRental ended.
     */
    private DialogAndroidAlert.DelegateDialogAndroid mFinishRentalDelegate;

    /**
     * Forwards Bluetooth events to the view. Connection events show states 0 to 2 and also store
     * them; a car-state change shows 3 without storing it. It is subscribed on first attach, after
     * a successful start and after a granted permission, and unsubscribed after a finished rent
     * and in onDestroy.
     */
    private final CarBluetoothController.Observer mBluetoothObserver = new CarBluetoothController.Observer() {
        @Override
        public void onConnecting() {
            getViewState().setBluetoothControlState(2);

            mCurrentBluetoothState = 2;
        }

        @Override
        public void onDisconnect() {
            getViewState().setBluetoothControlState(1);

            mCurrentBluetoothState = 1;
        }

        @Override
        public void onUnavailable() {
            getViewState().setBluetoothControlState(0);

            mCurrentBluetoothState = 0;
        }

        @Override
        public void onCarStateChanged(CarBluetoothState carState) {
            getViewState().setBluetoothControlState(3);
        }

        @Override
        public void onError(int errorCode) {
            getViewState().showCarBluetoothError(errorCode);
        }

        @Override
        public void onRequestPermission() {
            getViewState().requestBluetoothPermission();
        }

        @Override
        public void onRequestEnableLocation() {
            getViewState().requestEnableLocation();
        }
    };
    private final MapService mMapService;
    private final LocationService mLocationService;
    private final FeaturesManager mFeatureManager;
    public RestApi restApi;

    /**
     * Only stores the injected collaborators; no work starts until onFirstViewAttach and onAttach.
     */
    public MapPresenter(
            ConfigRepository configRepository,
            SessionRepository sessionRepository,
            UserSettingsRepository userSettingsRepository,
            BrandingDataRepository brandingDataRepository,
            AttachBankCardUseCase attachBankCardUseCase,
            CheckPenaltyUseCase checkPenaltyUseCase,
            CarBookingInteractor carBookingInteractor,
            NetworkConnectivityService networkConnectivityService,
            Scheduler refreshScheduler,
            PlacesRepository placesRepository,
            ZonesRepository zonesRepository,
            CarsRepository carsRepository,
            FuelStationRepository fuelStationRepository,
            PayDebtUseCase payDebtUseCase,
            AnalyticAggregator analyticAggregator,
            CarBluetoothController carBluetoothController,
            LogoutUseCase logoutUseCase,
            MapService mapService,
            LocationService locationService,
            FeaturesManager featuresManager,
            RestApi restApi) {
        mNetworkConnectivityService = networkConnectivityService;
        this.configRepository = configRepository;
        this.sessionRepository = sessionRepository;
        this.userSettingsRepository = userSettingsRepository;
        mBrandingDataRepository = brandingDataRepository;
        mAttachBankCardUseCase = attachBankCardUseCase;
        mCheckPenaltyUseCase = checkPenaltyUseCase;
        mCarBookingInteractor = carBookingInteractor;
        mRefreshScheduler = refreshScheduler;
        mPlacesRepository = placesRepository;
        mZonesRepository = zonesRepository;
        mCarsRepository = carsRepository;
        mFuelStationRepository = fuelStationRepository;
        mPayDebtUseCase = payDebtUseCase;
        mAnalyticAggregator = analyticAggregator;
        mLogoutUseCase = logoutUseCase;
        mCarBluetoothController = carBluetoothController;
        mMapService = mapService;
        mLocationService = locationService;
        mFeatureManager = featuresManager;
        this.restApi = restApi;
    }

    @Override
    protected void onFirstViewAttach() {
        // Runs once per presenter, not on every view attach; onDestroy undoes the subscription.
        mCarBluetoothController.subscribe(mBluetoothObserver);
        loadFuelStations();
    }

    @Override
    public void onDestroy() {
        // Releases what the presenter holds for its whole life: the shared disposables and the
        // Bluetooth observer subscribed in onFirstViewAttach.
        compositeDisposable.dispose();
        mCarBluetoothController.unSubscribe(mBluetoothObserver);
        super.onDestroy();
    }

    public BrandingInfo getBrandingInfo() {
        return mBrandingDataRepository.getCachedBrandingInfo();
    }

    private boolean isPreview;

    /**
     * Called on each view attach. isPreview is stored as analytics data.
     * It also decides what a logged-out user-data refresh does: a preview map only ends its
     * loading indicator, any other map opens the login screen.
     */
    public void onAttach(boolean isPreview) {
        this.isPreview = isPreview;
        mAnalyticAggregator.setCustomData("is_preview", isPreview);
        // The periodic refresh is scheduled in both branches; the config flag only decides whether
        // the manual refresh button is visible.
        if (configRepository.getShowRefreshButton()) {
            getViewState().showRefreshButton(true);
            scheduleRefresh();
        } else {
            getViewState().showRefreshButton(false);
            scheduleRefresh();
        }
        if (configRepository.getQrFeatureAvailable()) {
            getViewState().showQrCodeButton();
        } else {
            getViewState().hideQrCodeButton();
        }

        KotlinUtils.log("MapPresenter.onAttach brandingInfo " + getBrandingInfo());
        // Branding is applied only when it is already cached.
        if (getBrandingInfo() != null){
            getViewState().setupBrandingInfo(getBrandingInfo());
        }

        // Undone in onDetach; while subscribed, onNetworkStateChange can reschedule or stop the
        // refresh.
        mNetworkConnectivityService.subscribe(this);
        enableSpecialFunctions();
        // Restores a running order: with an order and a stored car, the map takes the saved zoom
        // and that car becomes the selection before any car list arrives.
        CarData car = sessionRepository.car();
        if (sessionRepository.hasOrder() && car != null) {
            getViewState().setMapZoom(userSettingsRepository.getUserMapZoomLevel());
            mapPresenterKt.setSelectedCar(car);
            logCar("MapPresenter.onAttach mSelectedCar = " + car);
            getViewState().selectCar(getBrandingInfo(), car);
        }

        mapPresenterKt.checkNegativeBalanceWarning();


        boolean betaFunctionsEnabled = userSettingsRepository.isBetaFunctionsEnabled();
        // getCities returns the global settings first and the city list second; component2 and
        // component1 unpack them in the order setMapConfig takes.
        Pair<Global, List<MapPresenterKt.City>> cities = mapPresenterKt.getCities(configRepository, betaFunctionsEnabled);

        getViewState().setMapConfig(cities.component2(), cities.component1(), configRepository);

        // The insurance button follows the stored user; with no user it is not touched.
        if (this.sessionRepository != null && this.sessionRepository.getUserData() != null) {
            boolean insuranceEnabled = sessionRepository.getUserData().isInsuranceEnabled();
            getViewState().switchInsuranceButton(insuranceEnabled);
        }
    }

    private void enableSpecialFunctions() {
        UserData userData = this.sessionRepository.getUserData();
        if (userData != null) {
            // Operator access is detected by accessLevel containing "Operator"; only then the tech
            // menu is shown.
            boolean contains = userData.accessLevel.contains("Operator");
            getViewState().showTechMenu(contains);
            // Kept for the start and login screens, which offer the tech menu before a session.
            userSettingsRepository.setAccessLevel(contains);
            // Beta functions follow the saved setting only for a user who has data; without user
            // data both the tech menu and beta functions are turned off.
            getViewState().enableBetaFunctions(userSettingsRepository.isBetaFunctionsEnabled());
        } else {
            getViewState().showTechMenu(false);
            getViewState().enableBetaFunctions(false);
        }
    }

    public void onToolbarClick() {
        // Checks run in a fixed order and only the first one that applies acts: no user, missing
        // documents, no bank card, negative cash balance. A user who passes all four gets no
        // action.
        UserData userData = this.sessionRepository.getUserData();
        if (userData == null) {
            redirectToLogin();
        } else if (userData.needUploadDocuments) {
            // The callback reloads the user data so needUploadDocuments can change after the
            // upload.
            getViewState().showUrl(Constants.getServerUrl() + "/imagesUploader/index", () -> {
                refreshUserData();
                return Unit.INSTANCE;
            });
        } else if (!userData.hasBankCard) {
            // Config chooses between opening the bank cards list directly and starting the attach
            // flow through AttachBankCardUseCase.
            if (configRepository.getActionBarRedirectToCardsList()) {
                Intent intent = new Intent(MapActivity.mapActivity, BankCardsActivity.class);
                MapActivity.mapActivity.startActivity(intent);
            } else {
                onAttachBankCardClick();
            }
        } else if (userData.getCashBalance() < 0.0) {
            getViewState().showDebtDialog();
        }
    }

    private void redirectToLogin() {
        getViewState().showLoginScreen();
    }

    public void onUserNameClick() {
        if (this.sessionRepository.getUserData() == null) {
            redirectToLogin();
        } else {
            getViewState().showPersonalAccountPage(configRepository.getBaseUrl());
        }
    }

    public void onDrawerOpen() {
        enableSpecialFunctions();
    }


    void onAttachBankCardClick() {
        // AttachBankCardCallback receives the page URI, the completion or a logout.
        mAttachBankCardUseCase.execute(new AttachBankCardCallback());
    }

    public boolean isAllowShowingFiltersButton() {
        return configRepository.isFiltersVisible();
    }


    void onBankCardAttachCancel() {
        // Cancel and done both cancel the use case, so any attach run ends the same way.
        mAttachBankCardUseCase.cancel();
    }


    void onBankCardAttachDone() {
        mAttachBankCardUseCase.cancel();
    }

    public void updateUserData() {
        // Feeds the repository's current session data through onNewUserData.
        onNewUserData(sessionRepository.getSessionData());
    }

    /**
     * Applies a user-data snapshot to the view. sessionData itself must not be null; a null user
     * leaves the view untouched. Each update with an order and a selected car recentres the map on
     * that car.
     */
    public void onNewUserData(SessionData sessionData) {
        if (sessionData.user != null){
            getViewState().refreshUserData(sessionData.user);
            if (sessionData.user.getOrder() != null) {
                // The selected car is passed to setSelectedCar again and redrawn, so its fuel and
                // rate data appear with the new order data; with no selection this block is
                // skipped.
                CarData car = mapPresenterKt.getSelectedCar();

                if (car != null && sessionData.user.getOrder() != null) {
                    mapPresenterKt.setSelectedCar(car);
                    getViewState().setupBrandingInfo(getBrandingInfo());
                    logCar("MapPresenter.refreshUserData mSelectedCar = " + car);
                    getViewState().updateCarFuelInfo(car);
                    getViewState().redrawRateData(getBrandingInfo(), car);
                    getViewState().setMapZoom(userSettingsRepository.getUserMapZoomLevel());
                    AbstractMapView.ZoomLevel zoomLevel = AbstractMapView.ZoomLevel.BUILDINGS;
                    getViewState().focusPoint(new Coordinates(car.getLat(), car.getLon()), zoomLevel);
                }

                // A car ticket marks the order as an abonement; its rate pack id replaces the
                // selection only when it is not empty.
                CarTicketData carTicket = sessionData.user.carTicket;
                if (carTicket != null) {
                    if (!carTicket.getRatePackId().isEmpty()) {
                        mSelectedRatePackId = sessionData.user.carTicket.getRatePackId();
                    }
                    isAbonement = true;
                }

                // Free timer: shown in Inspect while the state has lasted less than the free
                // inspect seconds, or in Book while under the free book seconds and the rate holds
                // only zeros, dots and commas. E.g. Book, 120 s of 300 s, rate "0.00" strips to
                // nothing, so the timer shows; rate "5.50" leaves "555", so it is hidden.
                if (((sessionData.user.getOrder().getState() == OrderState.Inspect) || (sessionData.user.getOrder().getState() == OrderState.Inspect)) && sessionData.user.getOrder().getStateDuration() < sessionData.user.getOrder().getFreeInspectSeconds()) {
                    getViewState().showFreeBookTimer(sessionData.user.getOrder());
                } else if (sessionData.user.getOrder().getState() == OrderState.Book && sessionData.user.getOrder().getStateDuration() < sessionData.user.getOrder().getFreeBookSeconds() && TextUtils.isEmpty(sessionData.user.getOrder().getRate().replace(".", "").replace(",", "").replace("0", ""))) {
                    getViewState().showFreeBookTimer(sessionData.user.getOrder());
                } else {
                    getViewState().hideFreeBookTimer(sessionData.user.getOrder());
                }

                // A positive overrun in km shows the overrun panel, anything else hides it; both
                // need branding, and without it only a MissingBrandingInfoException is logged.
                if (sessionData.user.getOrder().getOverrunForCurrentOrderInKm() > 0) {
                    if (getBrandingInfo() != null) {
                        getViewState().showOverrun(sessionData.user.getOrder(), getBrandingInfo());
                    } else {
                        mAnalyticAggregator.logException(new MissingBrandingInfoException(), "MissingBrandingInfoException");
                    }
                } else {
                    if (getBrandingInfo() != null) {
                        getViewState().hideOverrun(getBrandingInfo());
                    } else {
                        mAnalyticAggregator.logException(new MissingBrandingInfoException(), "MissingBrandingInfoException");
                    }
                }
            } else {
                if (getBrandingInfo() != null) {
                    getViewState().hideOverrun(getBrandingInfo());
                } else {
                    mAnalyticAggregator.logException(new MissingBrandingInfoException(), "MissingBrandingInfoException");
                }
            }

            // The info button needs both a magic button and a popup URL; either one missing hides
            // it.
            MagicButton magicButton = sessionData.user.getMagicButton();
            if (magicButton != null) {
                if (magicButton.getPopupUrl() != null) {
                    getViewState().displayInfoButton(magicButton);
                } else {
                    getViewState().hideInfoButton();
                }
            } else {
                getViewState().hideInfoButton();
            }

            // Rechecked on every user-data update.
            mapPresenterKt.checkNegativeBalanceWarning();
        }
    }

    public void refreshUserData() {
        KotlinUtils.log("MapPresenter.refreshUserData start " + (getBrandingInfo() != null));
        // Results arrive through the callback; this method returns before they do.
        sessionRepository.refreshUserData(new SessionRepository.RefreshCallback() {
            @Override
            public void onSuccess(SessionData sessionData) {
                KotlinUtils.log("MapPresenter.refreshUsreData onSuccess");
                Log.d("lanvavex", "Refresh user data");
                onNewUserData(sessionData);
                // The drawer is unlocked only after a successful load and locked when the data is
                // not available.
                getViewState().unlockDrawer();
                getViewState().showMapLoading(false);
            }

            @Override
            public void onDataNotAvailable(boolean hasUser) {
                Log.i("lanvavex", "MapPresenter refreshUserData failed");
                getViewState().lockDrawer();
                getViewState().showMapLoading(false);
            }

            @Override
            public void onLoggedOut() {
                // A preview map (opened without signing in) stays without a user; its controls
                // show PREVIEW.
                if (isPreview) getViewState().showMapLoading(false);
                else getViewState().showLoginScreen();
            }
        });

    }


    public Single<BackendServiceKt.Result<RentByQrResponse>> rentByQrCode(String text) {

        // Rents the car behind a scanned code at the current location. The side effects run in
        // doOnSuccess, which passes the result on unchanged to the subscriber.
        return restApi.rentByQrCode(text, mLocationService.getLocation())
                .doOnSuccess(result -> {
                    // A result that is not a Success fails the cast, and a missing part of the
                    // reply throws; both land in the catch and are only logged, never turning into
                    // an error of the Single. A PIN is shown only when non-empty, and
                    // onAfterStartRent follows any successful response.
                    try {
                        if (((RentByQrResponse) ((BackendServiceKt.Result.Success) result).getResponse()).getResponse().isSuccess) {
                            String pin = ((RentByQrResponse) ((BackendServiceKt.Result.Success) result).getResponse()).getUser().getOrder().getCar().getLockParameters().getPIN();
                            if (!TextUtils.isEmpty(pin)) {
                                getViewState().showPinScreen(pin);
                            }
                            getViewState().onAfterStartRent();
                        }
                    } catch (Exception e) {
                        Log.e("LanvaVex", e.getMessage(), e);
                    }
                });
    }

    public void onRatePicked(String ratePackId) {
        // The pack is stored before the condition dialog, whose answer leads to startCarRent,
        // which sends this id.
        mSelectedRatePackId = ratePackId;
        getViewState().showCarConditionDialog();
    }

    public void selectRate(String ratePackId) {
        mSelectedRatePackId = ratePackId;
    }

    public void onFinishRentButtonClick() {
        // With isShowFinishFuel on, penalties are checked before finishing; otherwise the finish
        // request goes out directly.
        if (configRepository.isShowFinishFuel()) {
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_finishrent_sent, "", 0);

            mCheckPenaltyUseCase.execute(new CheckPenaltyUseCase.Callback() {
                @Override
                public void onResult(List<CheckPenaltyUseCase.Callback.Penalty> penalties) {
                    // No penalties: finish at once. Penalties: the penalty dialog is shown and any
                    // finishRental delegate stays set, to be resolved by finishRent if
                    // onFinishRentWithPenalties follows.
                    if (penalties.isEmpty()) {
                        finishRent();
                    } else {
                        hideLoading();
                        getViewState().showPenaltyDialog();
                    }
                }

                @Override
                public void onDataNotAvailable() {
                    // When the check fails or the session has ended, the finish never starts, so a
                    // pending finishRental delegate is cancelled and cleared here.
                    getViewState().showAlert(0, 0);
                    if (mFinishRentalDelegate != null) {
                        mFinishRentalDelegate.onCancel();
                        mFinishRentalDelegate = null;
                    }
                }

                @Override
                public void onLoggedOut() {
                    getViewState().showLoginScreen();
                    if (mFinishRentalDelegate != null) {
                        mFinishRentalDelegate.onCancel();
                        mFinishRentalDelegate = null;
                    }
                }
            });
        } else {
            finishRent();
        }
    }

    public void onFinishRentWithPenalties() {
        finishRent();
    }

    /**
     * The finish of the rent confirmed on the map: the same checks as the finish button, with the
     * delegate told whether the finish request went through.
     */
    public void finishRental(DialogAndroidAlert.DelegateDialogAndroid delegate) {
        // One delegate at a time: a second call before the first resolves replaces it.
        mFinishRentalDelegate = delegate;
        onFinishRentButtonClick();
    }

    /**
     * A booking ends through the same finish request as a rent.
     */
    public void onCancelBookClick() {
        finishRent();
    }

    /**
     * The code scanned in the QR screen; a cancelled scan gives nothing.
     */
    public Observable<String> onQrScannerRequest() {
        return RxActivityResult.on(MapActivity.mapActivity)
                .startIntent(QrActivity.Companion.newIntent())
                .filter(QrResultOkPredicate.INSTANCE)
                .map(result -> {
                    // A missing extra becomes an empty string, so subscribers always get a
                    // non-null code.
                    String code = result.data().getStringExtra(QrActivity.KEY_CODE);
                    return code == null ? "" : code;
                });
    }

    /**
     * An accepted QR code (a docking-port code carries a command and a port) changes the order on
     * the server, so the map data is reloaded.
     */
    public void onProcessLinkCommand(String commandQR, String parkIdQR) {
        refreshData("onProcessLinkCommand " + commandQR + " " + parkIdQR);
    }

    /**
     * Opens the radar screen. A started radar comes back in the user data, which is reloaded; the
     * radar screen reports its own result, so nothing is emitted for a dialog.
     */
    public Observable<String> onCarRadarRequest() {
        // apply(true) starts the radar screen; only RESULT_OK answers pass the filter.
        return new RadarIntentStarter(MapActivity.mapActivity).apply(true)
                .filter(result -> result.resultCode() == Activity.RESULT_OK)
                .flatMap(result -> {
                    refreshUserData();
                    return Observable.<String>empty();
                });
    }

    /**
     * Completes a debt payment that was already initiated, then reloads the user data.
     */
    public Completable completeDebt() {
        // Wraps the callback API in a Completable: success reloads user data, shows alert 9 and
        // completes; failure shows the server message, or alert 10 when there is none, and errors
        // with an IllegalStateException carrying that message.
        return Completable.create(emitter -> mPayDebtUseCase.execute(new PayDebtUseCase.Callback() {
            @Override
            public void onSuccess() {
                refreshUserData();
                getViewState().showAlert(9, 1);
                emitter.onComplete();
            }

            @Override
            public void onError(String informError) {
                if (informError != null) {
                    getViewState().showAlert(informError);
                } else {
                    getViewState().showAlert(10, 1);
                }
                emitter.onError(new IllegalStateException(informError));
            }
        }));
    }

    public void onOpenCloseCarClick() {
        // Signed-in users get an action chosen by the order state; others are sent to login.
        if (sessionRepository.isLoggedIn()) {
            OrderState orderState = sessionRepository.getOrderState();
            // A null state and any state other than Park, Drive and Book are handled alike: the
            // exception is logged, alert 3 is shown and the user data is reloaded.
            if (orderState == null) {
                mAnalyticAggregator.logException(new IllegalStateException("Unexpected order state - " + sessionRepository.getOrderState() + "; Occurred in " + getClass().getSimpleName() + " onOpenCloseCarClick()"), null);
                getViewState().showAlert(3, 0);
                KotlinUtils.log("MapPresenter.onOpenCloseCarClick: refreshUserData");
                refreshUserData();
            } else {
                switch (orderState) {
                    case Park:
                        // Park, Drive and Book open different dialogs; the confirm dialogs also
                        // get the current Bluetooth state.
                        getViewState().showConfirmDialog(MapActivity.CONFIRM_CODE_RENT, mCurrentBluetoothState, 0);
                        break;

                    case Drive:
                        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_park_tap, "", 0);
                        getViewState().showConfirmDialog(2, mCurrentBluetoothState, 0);
                        break;

                    case Book:
                        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_start_tap, "", 0);
                        CarData mSelectedCar = sessionRepository.car();
                        if (mSelectedCar != null) {
                            String modelType = mSelectedCar.getModelType();
                            // Model types ICE, EV and PHEV go to the rate picker; any other type
                            // starts through the QR reader. A Book order with no stored car does
                            // nothing.
                            if (modelType.equals("ICE") || modelType.equals("EV") || modelType.equals("PHEV")) {
                                getViewState().showRatePickDialog();
                            } else {
                                Log.e("SCOOTER", "START RENT CLICKED");
                                getViewState().showQrReader();
                            }
                        }
                        break;

                    default:
                        mAnalyticAggregator.logException(new IllegalStateException("Unexpected order state - " + sessionRepository.getOrderState() + "; Occurred in " + getClass().getSimpleName() + " onOpenCloseCarClick()"), null);
                        getViewState().showAlert(3, 0);
                        KotlinUtils.log("MapPresenter.onOpenCloseCarClick: refreshUserData");
                        refreshUserData();
                        break;
                }
            }
        } else {
            redirectToLogin();
        }
    }

    public String getmSelectedRatePackId() {
        return mSelectedRatePackId;
    }

    public void onBookCarClick(String analyticsValue) {
        // Booking needs a signed-in user and a selected car; without a car the error event is sent
        // and alert 2 is shown.
        if (!sessionRepository.isLoggedIn()) {
            redirectToLogin();
        } else if (mapPresenterKt.getSelectedCar() == null) {
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_error, "", 0);
            getViewState().showAlert(2, 0);
        } else {
            showLoading();
            String bluetoothData = "";

            // Sends the selected car id, the platform "android", the analytics value and the
            // current rate pack. The plain onSuccess marks a booking without a ticket; the
            // onSuccess with a pack id stores that pack and marks an abonement. The last argument
            // handles the no-bank-cards case.
            mCarBookingInteractor.bookCar(mapPresenterKt.getSelectedCar().getId(), bluetoothData, "android", analyticsValue, mSelectedRatePackId, new CarBookingInteractor.CarBookingCallback() {
                        @Override
                        public void onSuccess() {
                            // The selection may be cleared while the request runs; then only a
                            // MissingCarException carrying the car-selection log is recorded.
                            if (mapPresenterKt.getSelectedCar() == null) {
                                mAnalyticAggregator.logException(new MissingCarException(), "MissingCarException");
                            } else {
                                getViewState().logBook(mapPresenterKt.getSelectedCar().getId());
                                hideLoading();
                                refreshData("onBookCarClick, bookCar.onSuccess a");
                                isAbonement = false;
                                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_ok, "", 0);
                            }
                        }

                        @Override
                        public void onSuccess(String ratePackId) {
                            getViewState().logBook(mapPresenterKt.getSelectedCar().getId());
                            hideLoading();
                            refreshData("onBookCarClick, bookCar.onSuccess b");
                            mSelectedRatePackId = ratePackId;
                            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_ok, "", 0);
                            isAbonement = true;
                        }

                        @Override
                        public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                            hideLoading();
                            // Server-provided messages (RESPONSE_ERROR_MESSAGE and
                            // REQUEST_NOT_SUCCESS) are shown as text and any other error shows a
                            // fixed alert; the other car commands split errors the same way.
                            if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                                getViewState().showAlert(message);
                            } else {
                                getViewState().showAlert(1, 0);
                            }
                            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_error, message, 0);
                        }
                    }
                    , (title, message) -> {
                        hideLoading();
                        getViewState().showNoCardsAlert(title, message);
                    });
        }
    }

    public void showCheckDocumentsDialog() {
        if (getBrandingInfo() != null){
            getViewState().showCheckDocumentsDialog(null, getBrandingInfo().getCompany().getPhoneNumber(), configRepository.getTelegramBotContacts());
        } else {
            getViewState().showCheckDocumentsDialog(null, "", configRepository.getTelegramBotContacts());
        }
    }

    public void sendCarPhotos(CarCondition condition, List<Uri> damagePhotos) {
        getViewState().showLoading(true);
        // Needs a selected car. The returned UserData is wrapped in a new SessionData and stored
        // through setSessionData.
        mCarBookingInteractor.sendCarPhotos(mapPresenterKt.getSelectedCar().getId(), condition, damagePhotos, new RestApi.ResponseCallback<UserData>() {
            @Override
            public void onSuccess(UserData data) {
                Log.e("SEND_PHOTOS", "OK");

                SessionData sessionData = new SessionData(true, data);
                sessionRepository.setSessionData(sessionData);
                getViewState().showLoading(false);
            }

            @Override
            public void onDataNotAvailable(int errorCode, String message) {
                Log.e("SEND_PHOTOS", errorCode + message);
                getViewState().showLoading(false);
                getViewState().showAlert(message);
            }
        });
    }

    public void startCarRent() {
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_start_sent, "", 0);
        showLoading();
        String id = "";
        CarData car = mapPresenterKt.getSelectedCar();
        // Without a selected car an empty id is sent rather than failing locally.
        if (car != null) {
            id = car.getId();
        }

        // Uses the state gathered before: rate pack, car condition and damage photos.
        mCarBookingInteractor.startRent(id, mSelectedRatePackId, mCarCondition, mDamagePhotos, new CarBookingInteractor.CarBookingCallback() {
            @Override
            public void onSuccess() {
                getViewState().stopTimer();
                hideLoading();
                refreshData("startCarRent, startRent.onSuccess");

                CarData mSelectedCarX = sessionRepository.car();

                // A started rent subscribes the Bluetooth observer; finishRent unsubscribes it.
                mCarBluetoothController.subscribe(mBluetoothObserver);
                if (mFeatureManager.isFeatureEnabled(FeaturesManager.AppFeature.DOCUMENTS_CHECK_DIALOG)) {
                    BrandingInfo brandingInfo = getBrandingInfo();
                    getViewState().showCheckDocumentsDialog(mSelectedCarX, brandingInfo != null ? brandingInfo.getCompany().getPhoneNumber() : "", configRepository.getTelegramBotContacts());
                }

                // A missing session car after the start is only reported through logException; the
                // flow carries on.
                if (mSelectedCarX == null) {
                    try{
                        throw new IllegalStateException("No carData, carData == null in startCarRent(). Occurred in " + getClass().getSimpleName() + " startCarRent()");
                    } catch (IllegalStateException e){
                        mAnalyticAggregator.logException(e, null);
                    }
                }
                // Pack and condition are used up by the start; the damage photos stay until a park
                // or finish succeeds.
                mSelectedRatePackId = "";
                mCarCondition = null;
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_start_ok, "", 0);

                getViewState().onAfterStartRent();
            }

            @Override
            public void onSuccess(String value) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_start_ok, "", 0);
            }

            @Override
            public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_start_error, "", 0);
                // After a failed start a ticket order keeps its pack and condition for another
                // try; any other order drops them.
                if (!isAbonement) {
                    mSelectedRatePackId = "";
                    mCarCondition = null;
                }
                hideLoading();
                if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                    getViewState().showAlert(message);
                } else {
                    getViewState().showAlert(4, 0);
                }
            }
        });
    }

    public void onOpenCarClick() {
        showLoading();
        // Calls startRent with no pack, no condition and an empty photo list; the onSuccess with a
        // value is ignored.
        mCarBookingInteractor.startRent(mapPresenterKt.getSelectedCar().getId(),
                null, null, new ArrayList<>(), new CarBookingInteractor.CarBookingCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoading();
                        refreshData("onOpenCarClick, startRent.onSuccess");
                    }

                    @Override
                    public void onSuccess(String value) {

                    }

                    @Override
                    public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                        hideLoading();
                        if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                            getViewState().showAlert(message);
                        } else {
                            getViewState().showAlert(4, 0);
                        }
                    }
                });
    }


    public void onLockUnlockClick() {
        showLoading();
        mCarBookingInteractor.unlockLock(mapPresenterKt.getSelectedCar().getId(), new CarBookingInteractor.CarBookingCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                refreshData("onLockUnlockClick, onSuccess");
            }

            @Override
            public void onSuccess(String value) {

            }

            @Override
            public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                hideLoading();
                if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                    getViewState().showAlert(message);
                } else {
                    getViewState().showAlert(4, 0);
                }
            }
        });
    }

    public void onParkCarClick() {
        showLoading();
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_park_tap, "", 0);
        // The damage photos go with the park request and are cleared only by the plain onSuccess,
        // which also refreshes; the onSuccess with a value shows the same alert without refreshing
        // or clearing.
        mCarBookingInteractor.park(mapPresenterKt.getSelectedCar().getId(), new CarBookingInteractor.CarBookingCallback() {
            @Override
            public void onSuccess() {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_park_ok, "", 0);
                mDamagePhotos.clear();
                hideLoading();
                getViewState().showAlert(5, 1);
                refreshData("onParkCarClick, park.onSuccess");
            }

            @Override
            public void onSuccess(String value) {
                hideLoading();
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_park_ok, "", 0);
                getViewState().showAlert(5, 1);
            }

            @Override
            public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                hideLoading();
                if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                    getViewState().showAlert(message);
                } else {
                    getViewState().showAlert(6, 0);
                }
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_park_error, message, 0);
            }
        }, mDamagePhotos);
    }

    public void onBeepHornClick(boolean needCheckFuellFlap) {
        showLoading();
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_blink_sent, "", 0);
        OrderState orderState = sessionRepository.getOrderState();
        // While driving with the fuel-flap check requested, the refuelling screen replaces the
        // horn command, and the loading indicator is hidden again at once.
        if (orderState == OrderState.Drive && needCheckFuellFlap) {
            hideLoading();
            getViewState().showRefuelingScreen();
        } else {
            mCarBookingInteractor.horn(mapPresenterKt.getSelectedCar().getId(), new CarBookingInteractor.CarBookingCallback() {
                @Override
                public void onSuccess() {
                    hideLoading();
                    getViewState().showAlert(8, 1);
                    refreshData("onBeepHornClick, horn.onSuccess a");
                }

                @Override
                public void onSuccess(String value) {
                    hideLoading();
                    getViewState().showAlert(8, 1);
                    refreshData("onBeepHornClick, horn.onSuccess b");
                }

                @Override
                public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                    hideLoading();
                    // Server messages here go through showMessage rather than showAlert.
                    if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS){
                        getViewState().showMessage(message);
                    } else {
                        getViewState().showAlert(7, 1);
                    }
                }
            });
        }
    }

    public void onWarmUpClick() {
        showLoading();
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_blink_sent, "", 0);
        // Same flow as the horn: alert 11 on either success, server text or alert 12 on failure.
        mCarBookingInteractor.startEngine(mapPresenterKt.getSelectedCar().getId(), new CarBookingInteractor.CarBookingCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                getViewState().showAlert(11, 1);
                refreshData("onWarmUpClick, startEngine.onSuccess a");
            }

            @Override
            public void onSuccess(String value) {
                hideLoading();
                getViewState().showAlert(11, 1);
                refreshData("onWarmUpClick, startEngine.onSuccess b");
            }

            @Override
            public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                hideLoading();
                if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS){
                    getViewState().showMessage(message);
                } else {
                    getViewState().showAlert(12, 1);
                }
            }
        });
    }


    private void finishRent() {
        // Shared end point of the finish button, the penalty dialog, booking cancel and the
        // cancelled problem report. Sends the car condition and damage photos; without a selected
        // car the id is empty.
        KotlinUtils.log("MapPresenter.finishRent start mSelectedCar == " + mapPresenterKt.getSelectedCar());
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_finishrent_sent, "", 0);
        showLoading();
        String id = "";
        CarData car = mapPresenterKt.getSelectedCar();

        if (car != null) {
            id = car.getId();
        }

        mCarBookingInteractor.finishRent(id, mCarCondition, new CarBookingInteractor.FinishRentCallback() {
            @Override
            public void onSuccess(RentReport report) {
                // Success resets all per-rent state (photos, rate pack, condition, abonement flag,
                // Bluetooth subscription), then resolves and clears any finishRental delegate.
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_finishrent_ok, "", 0);
                mDamagePhotos.clear();
                hideLoading();
                refreshData("finishRent, finishRent.onSuccess");
                // Raises the session repository's flag for the negative-balance warning.
                sessionRepository.setIsNeedToShowNegativeBalanceWarning();
                getViewState().stopDriveTimer();
                getViewState().stopChronometer();
                getViewState().showOrderCompleteScreen(report);
                mSelectedRatePackId = "";
                mCarCondition = null;
                mCarBluetoothController.unSubscribe(mBluetoothObserver);
                isAbonement = false;
                getViewState().onAfterFinishRent();
                if (mFinishRentalDelegate != null) {
                    mFinishRentalDelegate.onSuccess();
                    mFinishRentalDelegate = null;
                }
            }

            @Override
            public void onFail(CarBookingInteractor.ErrorCode errorCode, String message) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_finishrent_error, message, 0);
                hideLoading();
                if (errorCode == CarBookingInteractor.ErrorCode.RESPONSE_ERROR_MESSAGE || errorCode == CarBookingInteractor.ErrorCode.REQUEST_NOT_SUCCESS) {
                    getViewState().showAlert(message);
                } else {
                    getViewState().showAlert(0, 0);
                }
                // Failure cancels and clears the delegate, so once finishRent runs each
                // finishRental ends in exactly one onSuccess or onCancel.
                if (mFinishRentalDelegate != null) {
                    mFinishRentalDelegate.onCancel();
                    mFinishRentalDelegate = null;
                }
            }
        }, mDamagePhotos);
    }

    public void onCarSelected(CarData car, String id) {
        // id is only logged; the car object becomes the selection.
        mapPresenterKt.setSelectedCar(car);
        logCar("MapPresenter.onCarSelected (" + id + ") mSelectedCar = " + mapPresenterKt.getSelectedCar());
    }

    public void onFuelStationSelected(FuelStationData fuelStationData) {
        this.mSelectedFuelStation = fuelStationData;
    }

    void onDetach() {
        // Undoes onAttach: stops the session repository's work, the network subscription and the
        // refresh scheduler, and hides a loading indicator left by a request still running.
        sessionRepository.cancelWork();
        mNetworkConnectivityService.unSubscribe(this);
        mRefreshScheduler.stop();
        hideLoading();
    }

    public void onRefreshMapClick() {
        // A manual refresh is skipped while offline.
        if (mNetworkConnectivityService.isConnected()) {
            refreshData("onRefreshMapClick");
        }
    }

    /**
     * caller names the calling code, for the log only.
     */
    public void refreshData(String caller) {
        // Fans out four independent requests whose results reach the view in whatever order they
        // arrive; the map loading indicator is turned off by the user-data callbacks.
        getViewState().showMapLoading(true);
        // The time is recorded for the reconnect check in onNetworkStateChange, and the scheduler
        // is restarted as well.
        mLastRefresh = System.currentTimeMillis();
        mRefreshScheduler.restart();
        refreshZones();
        refreshPlaces();
        refreshCars();
        KotlinUtils.log("MapPresenter.refreshData: refreshUserData from " + caller);
        refreshUserData();
    }

    public void refreshCars() {
        DebugMessages.addLine("MapPresenter.refreshCars start");
        mCarsRepository.getCars(new CarsRepository.Specification(), new CarsRepository.Callback() {
            @Override
            public void onSuccess(List<CarData> cars) {
                DebugMessages.addLine("MapPresenter.refreshCars success, " + String.valueOf(needSelectNearestCar) + ", " + String.valueOf(!cars.isEmpty()));
                getViewState().refreshCars(cars);

                // Auto-selection runs only while needSelectNearestCar holds, cars exist and the
                // user has no order state.
                if (needSelectNearestCar && !cars.isEmpty() && sessionRepository.getOrderState() == null) {
                    needSelectNearestCar = false;
                    Coordinates coords = mLocationService.getLocation();
                    // Without a location the map frames all cars instead.
                    if (coords != null) {
                        CarData nearestCar = null;
                        // Start value far above any real distance; the loop keeps the car with the
                        // smallest distanceBetween result in metres. When the config disables
                        // nearest selection the loop is skipped and nearestCar stays null.
                        float minDistance = 1000000000;
                        if (configRepository.getSelectNearestCarOnAppStart()) {
                            for (CarData car : cars) {
                                float[] distance = new float[3];
                                Location.distanceBetween(car.getLat(), car.getLon(), coords.latitude, coords.longitude, distance);
                                if (distance[0] < minDistance) {
                                    nearestCar = car;
                                    minDistance = distance[0];
                                }
                            }
                        }
                        // No candidate, or the nearest car over 50,000 m away: show the taxi
                        // button and centre on the user. Otherwise select that car; beyond 100 m
                        // frame the route, within 100 m centre on the user. E.g. 2,300 m frames
                        // the route, 80 m centres on the user, 60,000 m shows the taxi button.
                        if (nearestCar == null || minDistance > 50000) {
                            DebugMessages.addLine("MapPresenter.refreshCars location");
                            getViewState().showTaxiButton(true);
                            getViewState().focusPoint(coords, AbstractMapView.ZoomLevel.STREETS);
                        } else {
                            DebugMessages.addLine("MapPresenter.refreshCars buildRoute");
                            getViewState().selectCar(getBrandingInfo(), nearestCar);
                            if (minDistance > 100) {
                                mapPresenterKt.focusRoute(coords, nearestCar);
                            } else {
                                getViewState().focusPoint(coords, AbstractMapView.ZoomLevel.STREETS);
                            }
                            // The walk route is drawn in both cases, and with focus true it also
                            // frames its two ends.
                            buildRouteToCar(nearestCar, true);
                        }
                    } else {
                        DebugMessages.addLine("MapPresenter.refreshCars focusCarArea");
                        focusCarsArea(cars);
                    }
                }
            }

            private void focusCarsArea(List<CarData> cars) {
                List<Coordinates> carsCoordinates = new ArrayList<>();
                for (int i = 0; i < cars.size(); i++) {
                    carsCoordinates.add(new Coordinates(cars.get(i).getLat(), cars.get(i).getLon()));
                }
                // The caller only passes a non-empty list; one car is centred at street zoom,
                // several are framed together.
                if (carsCoordinates.size() > 1) {
                    getViewState().focusInitial(carsCoordinates);
                } else {
                    getViewState().focusPoint(carsCoordinates.get(0), AbstractMapView.ZoomLevel.STREETS);
                }
            }

            @Override
            public void onDataNotAvailable() {
                // A failed car load is only logged; the markers already shown stay.
                DebugMessages.addLine("MapPresenter.refreshCars fail");
            }
        });
    }

    public void inspect(CarBookingInteractor.InspectCallback callback) {
        // Needs a selected car; the result goes straight to the caller's callback.
        mCarBookingInteractor.inspect(mapPresenterKt.getSelectedCar().getId(), callback);
    }

    private void buildRouteToCar(CarData selectedCar, boolean focusRoute) {
        // No location means no route and no error; a failed route request is ignored too.
        Coordinates myLocation = mLocationService.getLocation();
        if (myLocation != null) {
            Coordinates carPosition = new Coordinates(selectedCar.getLat(), selectedCar.getLon());
            MapService.Callback<Route> callback = new MapService.Callback<Route>() {
                @Override
                public void onSuccess(Route route) {
                    getViewState().showWalkRoute(route);
                    // focusRoute false, as for a marker tap, only draws the route; true also
                    // frames origin and destination.
                    if (focusRoute) {
                        ArrayList<Coordinates> coordinates = new ArrayList<>();
                        coordinates.add(route.getOrigin());
                        coordinates.add(route.getDestination());
                        getViewState().focusArea(coordinates);
                    }
                }

                @Override
                public void onDataNotAvailable() {

                }
            };
            mMapService.getRoute(myLocation, carPosition, callback);
        }
    }


    void refreshZones() {
        // Drive zones load independently of the rent-end zones; a failure leaves the zones already
        // on the map.
        mZonesRepository.getDriveZones(new ZonesRepository.Callback() {
            @Override
            public void onSuccess(List<Zone> list) {
                getViewState().refreshDriveZones(list);
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
        mZonesRepository.getRentEndZones(new ZonesRepository.Callback() {
            @Override
            public void onSuccess(List<Zone> rentEndZones) {
                // Forbidden zones are fetched only after the rent-end zones arrive, so the view
                // gets both lists in one call; if either request fails, neither is updated.
                mZonesRepository.getRentEndForbiddenZones(new ZonesRepository.Callback() {
                    @Override
                    public void onSuccess(List<Zone> forbiddenZones) {
                        getViewState().refreshRentEndZones(rentEndZones, forbiddenZones);
                    }

                    @Override
                    public void onDataNotAvailable() {

                    }
                });
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
    }

    void refreshPlaces() {
        mPlacesRepository.getPlaces(new PlacesRepository.Specification(), new PlacesRepository.Callback() {
            @Override
            public void onSuccess(List<Place> list) {
                // Places appear only with beta functions on; otherwise an empty list clears them.
                if (userSettingsRepository.isBetaFunctionsEnabled()) {
                    getViewState().refreshPlaces(list);
                } else {
                    getViewState().refreshPlaces(new ArrayList<>());
                }
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
    }

    void scheduleRefresh() {
        mRefreshScheduler.schedule(mRefreshDelay, () -> {
            // The task checks connectivity itself, so runs while offline do nothing.
            if (mNetworkConnectivityService.isConnected()) {
                refreshData("scheduleRefresh, schedule.execute");
            }
        });
    }

    public void onAcceptCarClick() {
        // Accepting the car and accepting the act both start the rent with the stored pack,
        // condition and photos.
        startCarRent();
    }

    void onActAccepted() {
        startCarRent();
    }

    void onReportCarProblems(CarCondition carCondition, List<Uri> damagePhotos) {
        // Stores the report for the next startCarRent; the given list object itself becomes
        // mDamagePhotos.
        mCarCondition = carCondition;
        mDamagePhotos = damagePhotos;
    }

    void onCancelCarProblemsReport(CarCondition carCondition, List<Uri> damagePhotos) {
        // Same storing, but the rent is then finished at once with this condition and these
        // photos.
        mCarCondition = carCondition;
        mDamagePhotos = damagePhotos;
        finishRent();
    }

    public void onCarMarkerClick(CarData car) {
        // Without branding nothing is selected; the tap only logs a MissingBrandingInfoException.
        if (getBrandingInfo() == null) {
            KotlinUtils.logException(new MissingBrandingInfoException());
            return;
        }

        // Every branch below takes the same four steps, so the outcome does not depend on the user
        // or the order: select the car, log it, show it and draw a walk route without reframing.
        if (this.sessionRepository.getUserData() != null) {
            if (this.sessionRepository.getUserData().getOrder() != null) {
                if (this.sessionRepository.getUserData().getOrder().getCar() != null) {
                    if (car.getId().equals(this.sessionRepository.getUserData().getOrder().getCar().getId())) {
                        mapPresenterKt.setSelectedCar(car);
                        logCar("MapPresenter.onCarMarkerClick mSelectedCar = " + mapPresenterKt.getSelectedCar());
                        getViewState().selectCar(getBrandingInfo(), car);
                        buildRouteToCar(car, false);
                    } else {
                        mapPresenterKt.setSelectedCar(car);
                        logCar("MapPresenter.onCarMarkerClick mSelectedCar = " + mapPresenterKt.getSelectedCar());
                        getViewState().selectCar(getBrandingInfo(), car);
                        buildRouteToCar(car, false);
                    }
                } else {
                    mapPresenterKt.setSelectedCar(car);
                    logCar("MapPresenter.onCarMarkerClick mSelectedCar = " + mapPresenterKt.getSelectedCar());
                    getViewState().selectCar(getBrandingInfo(), car);
                    buildRouteToCar(car, false);
                }
            } else {
                mapPresenterKt.setSelectedCar(car);
                logCar("MapPresenter.onCarMarkerClick mSelectedCar = " + mapPresenterKt.getSelectedCar());
                getViewState().selectCar(getBrandingInfo(), car);
                buildRouteToCar(car, false);
            }
        } else {
            mapPresenterKt.setSelectedCar(car);
            logCar("MapPresenter.onCarMarkerClick mSelectedCar = " + mapPresenterKt.getSelectedCar());
            getViewState().selectCar(getBrandingInfo(), car);
            buildRouteToCar(car, false);
        }
    }

    public void onFuelStationMarkerClick(FuelStationData fuelStationData) {
        // Selecting a fuel station needs a signed-in user.
        if (!sessionRepository.isLoggedIn()) {
            redirectToLogin();
        } else {
            mSelectedFuelStation = fuelStationData;
            getViewState().selectFuelStation(mSelectedFuelStation);
        }
    }

    private void loadFuelStations() {
        // Loaded once per presenter from onFirstViewAttach; a null or empty list disables the fuel
        // station button, and a failure changes nothing.
        mFuelStationRepository.getFuelstation(new FuelStationRepository.Callback() {
            @Override
            public void onSuccess(List<FuelStationData> fuelStations) {
                if (fuelStations != null && !fuelStations.isEmpty()) {
                    getViewState().refreshFuelStation(fuelStations);
                } else {
                   getViewState().disableFuelStationsButton();
                }
            }

            @Override
            public void onDataNotAvailable() {

            }
        });
    }

    public void onLogoutClick() {
        // Logs out first, then opens the login screen.
        mLogoutUseCase.logout();
        redirectToLogin();
    }

    private void showLoading() {
        getViewState().showLoading(true);
    }

    private void hideLoading() {
        getViewState().showLoading(false);
    }

    public void onPayDebtClick() {
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.bankcards_debt_sent, "", 0);

        // Same outcome handling as completeDebt, but with no Completable for the caller.
        mPayDebtUseCase.execute(new PayDebtUseCase.Callback() {
            @Override
            public void onSuccess() {
                KotlinUtils.log("MapPresenter.onPayDebtClick: refreshUserData");
                refreshUserData();
                getViewState().showAlert(9, 1);

            }

            @Override
            public void onError(String informError) {
                if (informError != null) {
                    getViewState().showAlert(informError);
                } else {
                    getViewState().showAlert(10, 1);
                }
            }
        });
    }

    public void onBluetoothButtonClick() {
        // Results come back through mBluetoothObserver.
        mCarBluetoothController.openCloseCar();
    }

    public void onBluetoothPermissionGranted() {
        // Subscribes the observer once the permission asked for through onRequestPermission is
        // granted.
        mCarBluetoothController.subscribe(mBluetoothObserver);
    }


    public void saveZoom(double zoom) {
        // Read back as the map zoom when an order's car is shown in onAttach and onNewUserData.
        userSettingsRepository.setUserZoomLevel(zoom);
    }

    public void onMyLocationClick() {
        Log.e("POINT_MAP", "CLICK");

        Coordinates point = mLocationService.getLocation();

        // No location means the map does not move.
        if (point != null) {
            getViewState().focusPoint(point, AbstractMapView.ZoomLevel.BUILDINGS);
        }
    }

    public void onLoginClick() {
        redirectToLogin();
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
        // Offline stops the periodic refresh. Online reschedules it only when no refresh button is
        // configured, and refreshes at once if the last refresh is older than mRefreshDelay. E.g.
        // a refresh 90 s ago with the 60 s delay refreshes now; one 30 s ago does not.
        getViewState().showNetworkState(isConnected);
        if (isConnected) {
            if (!configRepository.getShowRefreshButton()) {
                scheduleRefresh();
            }
            if (System.currentTimeMillis() > mLastRefresh + mRefreshDelay) {
                refreshData("onNetworkStateChange");
            }
        } else {
            mRefreshScheduler.stop();
        }
    }

    public void showAimeeChatPopup(FragmentActivity activity) {
        // Fetches the chat page HTML from the server in an AsyncTask, saves it to the app-private
        // file chat.html and opens it through ShowUrlService as a file URL. Errors inside the task
        // and while starting it are only logged.
        try {
            class DownloadHtml extends AsyncTask<Void, Void, String> {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        WebClient webClient = WebClient.getDefault(activity);
                        String html = webClient.executeHttpRequestToServer("/chat/webview/html", false, null, null).body().string();

                        // write html to file
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(activity.openFileOutput("chat.html", Context.MODE_PRIVATE));
                        outputStreamWriter.write(html);
                        outputStreamWriter.close();

                        // The URL points at the file just written under getFilesDir.
                        String url = "file://" + activity.getFilesDir().getAbsolutePath() + "/chat.html";

                        ShowUrlService.showUrl(activity, url);
                    } catch (Exception ex) {
                        Log.e("lanvavex", ex.toString());
                    }
                    return null;
                }
            }
            (new DownloadHtml()).execute();
        } catch (Exception ex) {
            Log.e("lanvavex", ex.toString());
        }
    }

    private void logCar(String message) {
        // Messages go both to the regular log and to carLogBuilder for a later
        // MissingCarException.
        KotlinUtils.log(message);
        carLogBuilder.append(message);
        carLogBuilder.append(";\n");
    }

    /**
     * Logged whenever branding data is needed but not cached.
     */
    private static class MissingBrandingInfoException extends Exception {
    }

    /**
     * Inner class so the constructor can read and reset the outer carLogBuilder: each exception
     * carries the selection log gathered since the previous one.
     */
    private class MissingCarException extends Exception {
        MissingCarException() {
            super(carLogBuilder.toString());
            carLogBuilder = new StringBuilder();
        }
    }

    /**
     * Routes the attach-card use case to the view: the page URI opens the attach screen,
     * completion reports success, a lost session opens login.
     */
    class AttachBankCardCallback implements AttachBankCardUseCase.Callback {
        @Override
        public void onUriReceived(String uri) {
            getViewState().showAttachCardScreen(uri);
        }

        @Override
        public void onComplete() {
            getViewState().attachCardSuccess();
        }

        @Override
        public void onLoggedOut() {
            getViewState().showLoginScreen();
        }
    }

    public CarData getSelectedCar() {
        return mapPresenterKt.getSelectedCar();
    }

    public void displayTariffsLabel() {
        // Expects user data to be present, as it is read without a null check. The drawer label
        // depends on the allowed organisations, the card label on whether a current organisation
        // is set.
        if (!sessionRepository.getUserData().getAllowedOrganizations().isEmpty()) {
            getViewState().showCorporateTariffInDrawer();
        } else {
            getViewState().hideTariffLabels();
        }

        if (sessionRepository.getUserData().getCurrentOrganization() == null) {
            getViewState().switchToPersonalTariffLabel();
            getViewState().showCorporateTariffInCard(false);
        } else {
            getViewState().switchToCorporateTariffLabel();
            getViewState().showCorporateTariffInCard(true);
        }
    }

    public void switchToCorporateTariff() {
        // Already corporate: only the label is updated, with no request.
        if (sessionRepository.getUserData().getCurrentOrganization() != null) {
            getViewState().switchToCorporateTariffLabel();
            return;
        }

        // The first allowed organisation is used; with none, nothing happens.
        if (!sessionRepository.getUserData().getAllowedOrganizations().isEmpty()) {
            String orgId = sessionRepository.getUserData().getAllowedOrganizations()
                    .get(0).getId();
            restApi.switchTariff(orgId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        String message;
                        if (result instanceof BackendServiceKt.Result.Success) {
                            // A Success reply always updates the stored current organisation and
                            // shows its message; the labels switch only when the reply reports
                            // success. An Error result or a thrown error only shows its message.
                            message = ((BackendServiceKt.Result.Success<SwitchTariffResponse>) result).getResponse().getResponseData().getMessage();
                            sessionRepository.getUserData().setCurrentOrganization(((BackendServiceKt.Result.Success<SwitchTariffResponse>) result).getResponse().getUser().getCurrentOrganization());
                            if (((BackendServiceKt.Result.Success<SwitchTariffResponse>) result).getResponse().getResponseData().isSuccess()) {
                                getViewState().switchToCorporateTariffLabel();
                                getViewState().showCorporateTariffInCard(true);
                            }
                            getViewState().showMessage(message);
                        } else if (result instanceof BackendServiceKt.Result.Error) {
                            message = ((BackendServiceKt.Result.Error) result).getMessage();
                            getViewState().showMessage(message);
                        }
                    }, throwable -> {
                        getViewState().showMessage(throwable.getMessage());
                    });
        }
    }

    public void switchToPersonalTariff() {
        // Already personal: only the label is updated, with no request.
        if (sessionRepository.getUserData().getCurrentOrganization() == null) {
            getViewState().switchToPersonalTariffLabel();
            return;
        }

        restApi.switchTariff("")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    String message;
                    if (result instanceof BackendServiceKt.Result.Success) {
                        message = ((BackendServiceKt.Result.Success<SwitchTariffResponse>) result).getResponse().getResponseData().getMessage();
                        // Any Success reply clears the stored organisation; the labels change only
                        // when the reply reports success.
                        sessionRepository.getUserData().setCurrentOrganization(null);
                        if (((BackendServiceKt.Result.Success<SwitchTariffResponse>) result).getResponse().getResponseData().isSuccess()) {
                            getViewState().switchToPersonalTariffLabel();
                            getViewState().showCorporateTariffInCard(false);
                        }
                        getViewState().showMessage(message);
                    } else if (result instanceof BackendServiceKt.Result.Error) {
                        message = ((BackendServiceKt.Result.Error) result).getMessage();
                        getViewState().showMessage(message);
                    }
                }, throwable -> {
                    getViewState().showMessage(throwable.getMessage());
                });
    }

    public void switchInsurance() {
        // The loading dialog is closed on every outcome: Success, Error result or thrown error.
        getViewState().showLoadingDialog(true);
        restApi.switchInsurance()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    String message;
                    if (result instanceof BackendServiceKt.Result.Success) {
                        // On success the map data is reloaded and the button takes the insurance
                        // flag from the returned user data.
                        refreshData("MapPresenter.switchInsurance refreshData");
                        message = ((BackendServiceKt.Result.Success<SwitchInsuranceResponse>) result).getResponse().getResponseData().userMessage;
                        boolean isEnabled = ((BackendServiceKt.Result.Success<SwitchInsuranceResponse>) result).getResponse().getUserData().isInsuranceEnabled();
                        getViewState().switchInsuranceButton(isEnabled);
                        getViewState().showLoadingDialog(false);
                        getViewState().showMessage(message);
                    } else if (result instanceof BackendServiceKt.Result.Error) {
                        getViewState().showLoadingDialog(false);
                        message = ((BackendServiceKt.Result.Error) result).getMessage();
                        getViewState().showMessage(message);
                    }
                }, throwable -> {
                    getViewState().showLoadingDialog(false);
                    getViewState().showMessage(throwable.getMessage());
                });
    }

    public void onCallTaxiClick() {
    }

    public void buyTicket(String ticketId) {
        getViewState().showLoadingDialog(true);
        // Needs a selected car; the ticket is bought for it at the current location, and the map
        // data is reloaded only when the reply reports success.
        restApi.buyTicket(mapPresenterKt.getSelectedCar().getId(),
                        ticketId,
                        mLocationService.getLocation())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    String message;
                    if (result instanceof BackendServiceKt.Result.Success) {
                        getViewState().showLoadingDialog(false);
                        message = ((BackendServiceKt.Result.Success<BuyTicketResponse>) result).getResponse().getResponseData().getMessage();
                        if (((BackendServiceKt.Result.Success<BuyTicketResponse>) result).getResponse().getResponseData().isSuccess()) {
                            refreshData("MapPresenter.buyTicket refreshData");
                        }
                        getViewState().showMessage(message);
                    } else if (result instanceof BackendServiceKt.Result.Error) {
                        getViewState().showLoadingDialog(false);
                        message = ((BackendServiceKt.Result.Error) result).getMessage();
                        getViewState().showMessage(message);
                    }
                }, throwable -> {
                    getViewState().showLoadingDialog(false);
                    getViewState().showMessage(throwable.getMessage());
                });
    }

}
