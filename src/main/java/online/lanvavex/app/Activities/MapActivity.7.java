package online.lanvavex.app.Activities;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.jakewharton.rxrelay2.BehaviorRelay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import online.lanvavex.app.Analytics;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.Zone;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.ControlState;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.map.AbstractMapView;

public class MapActivity extends BaseLanvavexActivity implements MapView,
        NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener, RateSelectDialogFragment.InteractionListener,
        RejectCarDialog.OnStartRentListener,
        RateSelectDialogFragment.OnBuyTicketListener {
    public MapPresenter mapPresenter;
    public SessionRepository sessionRepository;
    public AnalyticAggregator mAnalyticAggregator;

    private FuelStationData _SelectedFuelStation = null;
    private ImageView _ButtonFuelstation = null;
    public Button _ButtonBookTheCar = null;
    private Button _ButtonOpenCloseCar = null;
    private Button _ButtonFinishRent = null;

    private Button _ButtonBeepHorn = null;
    public NestedScrollView _BottomSheetFuelStation = null;


    private TextView mNameFuelStation = null;
    private TextView mTypeFuelStation = null;
    private TextView mAddressFuelStation = null;
    private TextView _TextUserName = null;

    /**
     * Cars grouped by filter key, each holding its group count and checked state. The map is
     * replaced on each sortCarsForFilters.
     */
    public Map<String, CarData> carDataList;
    /**
     * Filter keys whose cars are currently shown.
     */
    public List<String> _CarsFilter = new ArrayList<>();
    private boolean mIsVisibleFuelStationMarkers;
    public BehaviorRelay<Unit> carFilterUpdates;

    @Override
    public void selectFuelStation(FuelStationData fuelStation) {
        _SelectedFuelStation = fuelStation;
        if (_IsRentCar) {
            // The main sheet must be hideable before STATE_HIDDEN can take effect.
            bottomSheetBehavior.setHideable(true);
            if (bottomSheetBehavior.isHideable()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } else {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Outside a rent the navigation button goes away with the main sheet.
            mMapButtonNavigation.setVisibility(View.GONE);
        }
        mNameFuelStation.setText(fuelStation.name);
        mTypeFuelStation.setText(getString(R.string.fuel_station));
        mAddressFuelStation.setText(fuelStation.address);
        // The listener is replaced on every selection, so only one route handler is ever attached.
        _BottomSheetFuelStation.findViewById(R.id.build_route_fuel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMap;
                Intent intentYandexNavi;
                Intent intentYandexMaps;

                boolean isBookOrder = sessionRepository.getOrderState() == OrderState.Book;
                // The route goes to the selected car only while a car is selected and the order is
                // booked or there is no order. With no car selected, or an order in any other
                // state, it goes to the fuel station instead.
                if (mapPresenter.getSelectedCar() == null || !isBookOrder && sessionRepository.hasOrder()) {
                    // This reads the field when the button is clicked, not the station passed to
                    // selectFuelStation. Selecting a later station therefore changes where this
                    // listener routes.
                    if (_SelectedFuelStation != null) {
                        intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + _SelectedFuelStation.lat + "," + _SelectedFuelStation.lon));
                        intentYandexNavi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                        intentYandexNavi.setPackage("ru.yandex.yandexnavi");
                        intentYandexNavi.putExtra("lat_to", _SelectedFuelStation.lat);
                        intentYandexNavi.putExtra("lon_to", _SelectedFuelStation.lon);
                        intentYandexMaps = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                        intentYandexMaps.setPackage("ru.yandex.yandexmaps");
                        intentYandexMaps.putExtra("lat_to", _SelectedFuelStation.lat);
                        intentYandexMaps.putExtra("lon_to", _SelectedFuelStation.lon);
                    } else {
                        // With no station, each app is just opened with no destination.
                        intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
                        intentYandexNavi = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexnavi");
                        intentYandexMaps = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexmaps");
                    }
                } else {
                    intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mapPresenter.getSelectedCar().getLat() + "," + mapPresenter.getSelectedCar().getLon()));
                    intentYandexNavi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    intentYandexNavi.setPackage("ru.yandex.yandexnavi");
                    intentYandexNavi.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    intentYandexNavi.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());
                    intentYandexMaps = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                    intentYandexMaps.setPackage("ru.yandex.yandexmaps");
                    intentYandexMaps.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    intentYandexMaps.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());
                }

                // The web maps intent is the chooser's main target. The two package-bound intents
                // are added as initial intents, so their apps are offered even though they do not
                // handle the maps URL.
                Intent chooser = Intent.createChooser(intentMap, getString(R.string.navigator_chooser_title));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentYandexNavi, intentYandexMaps});
                startActivity(chooser);
            }

            // Resolves the package's launcher activity and returns an explicit intent for its
            // first match. If the package is not installed, the unresolved intent is returned as
            // it was given.
            private Intent createYandexNavIntent(Intent intent, String specificPackage) {
                intent.setPackage(specificPackage);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
                if (activities.isEmpty()) return intent;

                ActivityInfo favorite = activities.get(0).activityInfo;

                Intent result = new Intent(Intent.ACTION_MAIN);
                result.setPackage(specificPackage);
                result.addCategory(Intent.CATEGORY_LAUNCHER);
                result.setComponent(new ComponentName(favorite.packageName, favorite.name));
                // The launch needs a new task, since the result starts another app's entry
                // activity.
                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return result;
            }
        });
        // The fuel station sheet opens collapsed only after the main sheet has been hidden.
        BottomSheetBehavior fuelStationSheetBehaviour = BottomSheetBehavior.from(_BottomSheetFuelStation);
        fuelStationSheetBehaviour.setHideable(true);
        fuelStationSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    private TextView _TextBonuses = null;
    private TextView _TextRides = null;
    private TextView _TextRun = null;
    private TextView _TextPromoCode = null;



    public BrandingInfo mBrandingInfo;

    private String bonus;

    public MapActivityKt mapActivityKt;

    @Override
    public void refreshUserData(UserData userData) {
        KotlinUtils.log("MapActivity.refreshUserData");
        // A null userData locks the drawer, and non-null unlocks it.
        if (userData != null)
            unlockDrawer();
        else
            lockDrawer();

        _TextUserName.setText(userData.name);

        // When is_show_otchestvo is false, a name of exactly three space-separated words shows
        // only its first and third words. Any other word count keeps the full name.
        if (!getResources().getBoolean(R.bool.is_show_otchestvo)) {
            String name = userData.name;
            String[] NameArray = name.split(" ");
            if (NameArray.length == 3)
                _TextUserName.setText(NameArray[0] + " " + NameArray[2]);
        }

        // With this flag set, the balance is shown with no suffix at all. Otherwise the branding
        // currency symbol is used when present and non-empty, falling back to bonuses_symbol.
        if (getResources().getBoolean(R.bool.doNotAppendCurrencySymbolToBonuses)) {
            _TextBonuses.setText(userData.customersBalance);
        }
        else {
            bonus = userData.customersBalance;
            if (mBrandingInfo != null)
                if(!mBrandingInfo.getI18n().getCurrencySymbol().isEmpty()) {
                    _TextBonuses.setText(userData.customersBalance + " " + mBrandingInfo.getI18n().getCurrencySymbol());
                }
                else
                    _TextBonuses.setText(userData.customersBalance + " " + getString(R.string.bonuses_symbol));
            else
                _TextBonuses.setText(userData.customersBalance + " " + getString(R.string.bonuses_symbol));
        }

        // Rides and total run change only when the value is present, so an earlier value stays on
        // screen otherwise.
        if (_TextRides != null && userData.ridesCount != null) {
            _TextRides.setText(String.valueOf(userData.ridesCount));
        }
        if (_TextRun != null && userData.totalRun != null) {
            _TextRun.setText(String.valueOf(userData.totalRun));
        }

        _TextPromoCode.setText(userData.promoCode);
    }

    @Override
    public void showNegativeBalanceWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.negative_balance_dialog_title);
        builder.setIcon(R.drawable.ic_credit_card);
        builder.setMessage(R.string.negative_balance_dialog_message);
        // A null listener means the neutral button only dismisses the dialog.
        builder.setNeutralButton(R.string.next, null);
        builder.setPositiveButton(R.string.pay_now, (dialog, which) -> {
            // This event is always sent. The aggregator event is sent only when an aggregator is
            // set, and the presenter is called last in both cases.
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.bankcards_debt_tap, "", 0);
            if (mAnalyticAggregator != null) {
                Bundle analyticsParams = new Bundle();
                analyticsParams.putString("indebtedness", "pay");
                mAnalyticAggregator.logEvent("ecommerce_purchase", analyticsParams);
            }
            mapPresenter.onPayDebtClick();
        });
        builder.show();

        Log.d("lanvavex", "Show negative balance dialog");
    }

    private Button mapQrButton;

    public void refreshControlsToOrderState(ControlState controlStateCode, UserData userData, boolean startInspection) {
        boolean is_vezuha = getResources().getBoolean(R.bool.vezuha);
        boolean is_mangoo = getResources().getBoolean(R.bool.mangoo);

        // The car card is only given user data under is_any_time, and only when the order has a
        // car.
        if (userData != null && userData.getOrder() != null && getResources().getBoolean(R.bool.is_any_time) && userData.getOrder().getCar() != null) {
            carCardView.setUserData(userData);
        }
        switch (controlStateCode) {
            case PREVIEW:
                Log.i("lanvavex", "Set controls state - PREVIEW");
                showIndicators(false);
                showRentButtons(false);
                _ButtonBookTheCar.setText(getString(R.string.action_sign_in_short));

                if (is_mangoo)
                    mapQrButton.setVisibility(View.VISIBLE);
                break;

            case FREE:
                Log.i("lanvavex", "Set controls state - FREE");
                showIndicators(true);
                showRentButtons(false);

                _ButtonBookTheCar.setText(R.string.book_the_car_now);
                _ButtonBeepHorn.setText(R.string.beep_horn);

                if (is_mangoo)
                    mapQrButton.setVisibility(View.VISIBLE);
                break;

            case BOOK:
                Log.i("lanvavex", "Set controls state - BOOK");
                showIndicators(true);
                showRentButtons(true);

                mapActivityKt.setButtonNegative(_ButtonOpenCloseCar);
                _ButtonOpenCloseCar.setVisibility(View.VISIBLE);
                _ButtonOpenCloseCar.setText(getString(R.string.start_the_rent));

                mapActivityKt.setButtonNeutral(_ButtonFinishRent);
                _ButtonFinishRent.setText(getString(R.string.cancel_booking));
                _ButtonFinishRent.setVisibility(View.VISIBLE);
                setupFinishRentButton(userData);

                showBluetoothIndicator(false);
                _ButtonBeepHorn.setText(R.string.beep_horn);
                if (is_vezuha) {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.advancedColor));
                } else {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.neutralButton));
                }

                if (is_mangoo)
                    mapQrButton.setVisibility(View.GONE);
                break;

            // startInspection decides whether inspection begins here with an empty list and a
            // timer. When it is false, only the controls are redrawn, so repeated refreshes in
            // this state do not restart the timer.
            case INSPECT:
                if(startInspection) {
                    initInspectCondition(new ArrayList<>());
                    mapActivityKt.startInspectionTimer();
                }

                Log.i("lanvavex", "Set controls state - BOOK");
                showIndicators(true);
                showRentButtons(true);

                mapActivityKt.setButtonNegative(_ButtonOpenCloseCar);
                _ButtonOpenCloseCar.setText(getString(R.string.start_the_rent));

                mapActivityKt.setButtonNeutral(_ButtonFinishRent);
                _ButtonFinishRent.setText(getString(R.string.cancel_booking));
                _ButtonFinishRent.setVisibility(View.VISIBLE);
                setupFinishRentButton(userData);


                showBluetoothIndicator(false);
                _ButtonBeepHorn.setText(R.string.beep_horn);
                _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                setupFinishRentButton(userData);
                showBluetoothIndicator(false);
                _ButtonBeepHorn.setText(R.string.beep_horn);
                if (is_vezuha) {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.advancedColor));
                } else {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.neutralButton));
                }

                if (is_mangoo)
                    mapQrButton.setVisibility(View.GONE);
                break;

            // DRIVE expects userData with an order and a car, because both branches read the car
            // without a null check.
            case DRIVE:
                showIndicators(true);
                showRentButtons(true);

                // Under use_refueling the horn button is relabelled for refueling. The open/close
                // button is hidden whenever the car has lock parameters.
                if (getResources().getBoolean(R.bool.use_refueling)) {
                    Log.i("lanvavex", "Set controls state - DRIVE");

                    if (userData.getOrder().getCar().getLockParameters() != null) {
                        _ButtonOpenCloseCar.setVisibility(View.GONE);
                    } else {
                        mapActivityKt.setButtonNeutral(_ButtonOpenCloseCar);
                        _ButtonOpenCloseCar.setVisibility(View.VISIBLE);
                        _ButtonOpenCloseCar.setText(getString(R.string.close_the_car));
                    }

                    mapActivityKt.setButtonNegative(_ButtonFinishRent);
                    _ButtonFinishRent.setText(getString(R.string.finish_rent));
                    setupFinishRentButton(userData);

                    _ButtonBeepHorn.setText(R.string.refueling);
                    if (is_vezuha) {
                        _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.advancedColor));
                    } else {
                        _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.neutralButton));
                    }
                } else {
                    Log.i("lanvavex", "Set controls state - DRIVE");

                    mapActivityKt.setButtonNeutral(_ButtonOpenCloseCar);
                    _ButtonOpenCloseCar.setText(getString(R.string.close_the_car));

                    // Without use_refueling, the open/close button is hidden for model types ES
                    // and EP, matched without regard to case.
                    if (userData.getOrder().getCar().getModelType().equalsIgnoreCase("ES") || userData.getOrder().getCar().getModelType().equalsIgnoreCase("EP")) {
                        _ButtonOpenCloseCar.setVisibility(View.GONE);
                    }

                    mapActivityKt.setButtonNegative(_ButtonFinishRent);
                    _ButtonFinishRent.setText(getString(R.string.finish_rent));
                    _ButtonFinishRent.setVisibility(View.VISIBLE);

                    setupFinishRentButton(userData);

                    showBluetoothIndicator(false);
                    _ButtonBeepHorn.setText(R.string.beep_horn);
                    if (is_vezuha) {
                        _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.advancedColor));
                    } else {
                        _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.neutralButton));
                    }
                }

                if (is_mangoo)
                    mapQrButton.setVisibility(View.GONE);
                break;

            case PARK:
                Log.i("lanvavex", "Set controls state - PARK");
                showIndicators(true);
                showRentButtons(true);

                mapActivityKt.setButtonNeutral(_ButtonOpenCloseCar);
                _ButtonOpenCloseCar.setText(getString(R.string.open_the_car));

                mapActivityKt.setButtonNegative(_ButtonFinishRent);
                _ButtonFinishRent.setText(getString(R.string.finish_rent));
                _ButtonFinishRent.setVisibility(View.VISIBLE);

                if (is_vezuha) {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.advancedColor));
                } else {
                    _ButtonBeepHorn.setTextColor(ContextCompat.getColor(this, R.color.neutralButton));
                }
                setupFinishRentButton(userData);

                _ButtonBeepHorn.setText(R.string.beep_horn);
                if (is_mangoo)
                    mapQrButton.setVisibility(View.GONE);
                break;

            default:
                try {
                    throw new IllegalStateException("Unexpected ControlStateCode code: " + controlStateCode + "; Occurred in " + this.getClass().getSimpleName() + " refreshControlsToOrderState()");
                } catch (IllegalStateException e) {
                    mAnalyticAggregator.logException(e, null);
                }
        }
    }

    /**
     * With a car ticket and the subscription flag set, the finish button is dimmed and only shows
     * a toast. Otherwise it asks for confirmation, with code 4 for a booked order and 3 for any
     * other state.
     */
    private void setupFinishRentButton(UserData userData) {
        if (userData != null && userData.carTicket != null && getResources().getBoolean(R.bool.disable_rent_complete_button_during_subscription)) {
            _ButtonFinishRent.setAlpha(0.5f);
            _ButtonFinishRent.setOnClickListener(button -> Toast.makeText(this, getString(R.string.finish_rent_on_subscription_message), Toast.LENGTH_SHORT).show());
        } else {
            _ButtonFinishRent.setAlpha(1.0f);
            _ButtonFinishRent.setOnClickListener(button -> {
                // The order state is read when the button is clicked, from the userData captured
                // at setup.
                if (userData.getOrder().getState() == OrderState.Book)
                    showConfirmDialog(4, 0, 0);
                else
                    showConfirmDialog(3, 0, 0);
            });
        }
    }

    @Override
    public void refreshCars(List<CarData> cars) {
        mapActivityKt.getCarDatasRelay().accept(cars);

        // The filters button shows for any count other than one, zero included, and hides for
        // exactly one car. Both cases apply only when the presenter allows the button.
        if (cars.size() != 1) {
            if (mapPresenter.isAllowShowingFiltersButton()) {
                findViewById(R.id.button_filters).setVisibility(View.VISIBLE);
            }
        } else if (mapPresenter.isAllowShowingFiltersButton()) {
            findViewById(R.id.button_filters).setVisibility(View.GONE);
        }

        sortCarsForFilters(cars);
    }

    public void sortCarsForFilters(List<CarData> cars) {
        Map<String, CarData> carsList = new HashMap<>();

        for (CarData carData : cars) {
            // Each car gets a filter key of brand, model and partner name with every double quote
            // and space removed. For example, brand Kia, model Rio "X" and partner A give "Kia Rio
            // "X" A", which becomes KiaRioXA. Cars that differ only in spacing or quoting
            // therefore share one key.
            String key = (carData.getBrand() + " " + carData.getModel() + " " + carData.getPartnerName()).replace("\"", "").replace(" ", "");

            // The first car seen for a key represents the group in the new map, and its count is
            // raised for each later car with the same key.
            CarData item = carsList.get(key);
            if (item != null) {
                item.setCount(item.getCount() + 1);
            } else {
                carData.setCount(1);
                // The checked state comes from the previous map under the same key, so a user's
                // filter choice survives a refresh. A key never seen before starts checked and is
                // added to the filter.
                item = carDataList.get(key);
                // Removing the key before any add keeps _CarsFilter free of duplicates when a key
                // reappears on a refresh.
                _CarsFilter.remove(key);
                if (item != null) {
                    carData.setChecked(item.isChecked());
                    if (item.isChecked())
                        _CarsFilter.add(key);
                } else {
                    _CarsFilter.add(key);
                }
                carsList.put(key, carData);
            }

        }

        // The old map is emptied before the field points at the new one. Listeners on
        // carFilterUpdates only see the new map, because the event fires after the swap.
        carDataList.clear();
        carDataList = carsList;

        carFilterUpdates.accept(Unit.INSTANCE);
        showCarsWithFilters(_CarsFilter);
    }

    @Override
    public void refreshFuelStation(List<FuelStationData> stations) {
        _ButtonFuelstation.setVisibility(View.VISIBLE);
        _ButtonFuelstation.setEnabled(true);
        _ButtonFuelstation.setAlpha(0.7f);
        // The click toggles markers for the list captured by this call. A later refresh installs a
        // new listener but keeps the current visibility flag.
        _ButtonFuelstation.setOnClickListener(view -> {
            if (!mIsVisibleFuelStationMarkers) {
                mIsVisibleFuelStationMarkers = true;
                mMapViewWidget.drawFuelStationsMarkers(stations);
            } else {
                mIsVisibleFuelStationMarkers = false;
                mMapViewWidget.clearFuelStationMarkers();
            }
        });
    }

    @Override
    public void disableFuelStationsButton() {
        // Alpha is reset here so the next refreshFuelStation starts from a known look.
        _ButtonFuelstation.setVisibility(View.GONE);
        _ButtonFuelstation.setAlpha(1.0f);
        _ButtonFuelstation.setOnClickListener(null);
    }

    @Override
    public void refreshPlaces(List<Place> places) {
        mMapViewWidget.drawPlaceMarkers(places);
    }

    @Override
    public void refreshDriveZones(List<Zone> zones) {
        mMapViewWidget.drawDriveZones(zones);
    }

    @Override
    public void refreshRentEndZones(List<Zone> placemarks, List<Zone> zones) {
        mMapViewWidget.drawRentEndZones(placemarks, zones);
    }


    public BottomSheetBehavior bottomSheetBehavior;
    public boolean _IsRentCar;
    public CarCardView carCardView;
    public ImageView mMapButtonNavigation;
    public AbstractMapView mMapViewWidget;
}
