/*
 * Commands the map screen receives. The interface default is AddToEndSingleStrategy, so drawer and
 * button states, map objects, loading flags, timer panels and tariff labels keep their latest call
 * and are replayed to a recreated view. Dialogs, navigation to other screens, alerts, camera focus
 * and zoom, timer stops, logging and Bluetooth requests use OneExecutionStateStrategy and run
 * once, so a recreated view does not reopen a dialog or move the camera again.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.Global;
import online.lanvavex.app.DataModels.MagicButton;
import online.lanvavex.app.DataModels.OrderData;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.DataModels.RentReport;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.Zone;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.presentation.presenter.MapPresenterKt;
import online.lanvavex.app.widgets.map.AbstractMapView;
import online.lanvavex.app.widgets.map.model.Route;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface MapView extends MvpView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showLoginScreen();

    /**
     * Paired commands such as lockDrawer and unlockDrawer are separate entries. Each keeps its
     * latest call and the queue keeps call order, so after lock, unlock, lock the replay ends
     * locked.
     */
    void lockDrawer();
    void unlockDrawer();
    /**
     * The QR button pair follows the same queue order rule as the drawer pair.
     */
    void hideQrCodeButton();
    void showQrCodeButton();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showQrReader();
    void disableNavigationMenu();
    void setupBrandingInfo(BrandingInfo brandingInfo);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRatePickDialog();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showCarConditionDialog();
    void showRefreshButton(boolean visible);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAttachCardScreen(String attachCardUrl);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void attachCardSuccess();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPenaltyDialog();
    /**
     * Three int values for the message, the button text and the checkbox text; shown once.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showConfirmDialog(int confirmationMessage, int confirmButtonText, int notShowAgainCheckBoxMessage);
    void showNetworkState(boolean networkAvailable);
    /**
     * showMapLoading, showLoading and showLoadingDialog are separate kept flags, so each is
     * replayed on its own.
     */
    void showMapLoading(boolean mIsLoading);
    void selectCar(BrandingInfo brandingInfo, CarData carData);
    /**
     * Same as the two-argument overload, plus a flag for full zoom.
     */
    void selectCar(BrandingInfo brandingInfo, CarData carData, boolean fullZoom);
    void selectFuelStation(FuelStationData fuelStation);
    void refreshUserData(UserData userData);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showNegativeBalanceWarning();
    void refreshCars(List<CarData> cars);
    void refreshFuelStation(List<FuelStationData> stations);
    void disableFuelStationsButton();
    void refreshPlaces(List<Place> places);
    void refreshDriveZones(List<Zone> zones);
    /**
     * Takes the rent-end placemarks and zones as two separate lists.
     */
    void refreshRentEndZones(List<Zone> placemarks, List<Zone> zones);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPersonalAccountPage(String url);
    void redrawRateData(BrandingInfo brandingInfo, CarData selectedCar);
    /**
     * showOverrun and hideOverrun are kept separately; the later call wins on replay.
     */
    void showOverrun(OrderData orderData, BrandingInfo brandingInfo);
    void hideOverrun(BrandingInfo brandingInfo);
    /**
     * The free booking timer pair both take the order, and queue order decides which is replayed
     * last.
     */
    void hideFreeBookTimer(OrderData orderData);
    void showFreeBookTimer(OrderData orderData);
    void updateCarFuelInfo(CarData vCar);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showOrderCompleteScreen(RentReport reportModel);
    /**
     * Two alert forms: a server message, or a pair of codes.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAlert(String message);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showAlert(int alertCode, int exceptionCode);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showNoCardsAlert(String alertText, String paymentUri);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showCheckDocumentsDialog(CarData currentCar, String documentsUrl, String telegramSupportUser);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMessage(String message);
    void showLoading(boolean isProgressVisible);
    void showLoadingDialog(boolean isProgressVisible);
    void showTechMenu(boolean isAdmin);
    void enableBetaFunctions(boolean isBeta);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRefuelingScreen();
    void showTaxiButton(boolean isBeta);
    void showWalkRoute(Route route);
    /**
     * Camera moves run once, so reattaching does not refocus the map.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void focusArea(List<Coordinates> cityBounds);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void focusRoute(List<Coordinates> bounds);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void focusInitial(List<Coordinates> carDataList);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void focusPoint(Coordinates coordinates, AbstractMapView.ZoomLevel zoomLevel);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void setMapZoom(float zoomLevel);
    void setBluetoothControlState(int currentState);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showCarBluetoothError(int resultCode);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestBluetoothPermission();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void requestEnableLocation();
    void showCarsWithFilters(List<String> vehiclesId);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void logBook(String bookingNumber);
    /**
     * The stop commands run once, so a recreated view is not stopped again.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void stopTimer();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void stopDriveTimer();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void stopChronometer();
    /**
     * Kept and replayed, so a recreated view gets the cities, global settings and config
     * repository again.
     */
    void setMapConfig(List<MapPresenterKt.City> cities, Global global, ConfigRepository configRepository);
    void setSelectedCar(CarData car);
    /**
     * The Kotlin () -> Unit callback appears here as Function0<Unit>; a Java caller must return
     * Unit.INSTANCE from invoke.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showUrl(String url, Function0<Unit> callback);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showDebtDialog();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPinScreen(String carId);
    @StateStrategyType(OneExecutionStateStrategy.class)
    void onAfterFinishRent();
    @StateStrategyType(OneExecutionStateStrategy.class)
    void onAfterStartRent();
    void switchInsuranceButton(boolean withInsurance);
    /**
     * displayInfoButton and hideInfoButton are separate kept entries, and queue order decides
     * which is replayed last.
     */
    void displayInfoButton(MagicButton magicButton);
    void hideInfoButton();
    void showCorporateTariffInDrawer();
    /**
     * The card label takes a flag. The drawer and header label commands are separate entries, each
     * replaying its latest call in queue order.
     */
    void showCorporateTariffInCard(boolean isCorporateTariff);
    void hideTariffLabels();
    void switchToCorporateTariffLabel();
    void switchToPersonalTariffLabel();
}
