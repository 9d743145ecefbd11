package online.lanvavex.app.Activities;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import java.util.Calendar;
import java.util.List;

import online.lanvavex.app.Analytics;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.CarDataToCarModelMapper;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.GalleryImage;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.ExistingDamage.ExistingDamageDialogFragment;
import online.lanvavex.app.InspectCar.InspectConditionFragment;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ServerConnectors.CarImageCache;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.Utils;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.domain.interactor.CarBookingInteractor;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.AttachCardViewDelegate;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.CarCard.CarCardModel;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.LicencePlate;
import online.lanvavex.app.widgets.map.AbstractMapView;

/**
 * Map screen that shows cars and fuel stations, the car card bottom sheet, and the inspection,
 * damage and rate dialogs. It is the MapView driven by MapPresenter.
 */
public class MapActivity extends BaseLanvavexActivity  implements  MapView , NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener, RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {

    public AbstractMapView mMapViewWidget;

    private FuelStationData _SelectedFuelStation = null;

    public ImageView mMapButtonNavigation;
    private ImageView mapRefresh = null;
    public Button _ButtonBookTheCar = null;
    private Button _ButtonOpenCloseCar = null;
    private TextView _TextViewPartnerName = null;
    private Button _ButtonBeepHorn = null;
    private ImageView _ImageCar = null;

    public NestedScrollView _BottomSheet = null;
    public NestedScrollView _BottomSheetFuelStation = null;

    public boolean _IsRentCar;

    private TextView _CarInfoTextCarModel = null;
    private TextView mCarInfoColor;
    private TextView mCarInfoTransmission;

    private LicencePlate  _LicencePlateFragment = null;
    private ExistingDamageDialogFragment existingDamageDialogFragment;

    public MapPresenter mapPresenter;
    public SessionRepository sessionRepository;
    public BrandingInfo mBrandingInfo;

    public MapActivityKt mapActivityKt;

    private RateSelectDialogFragment rateSelectDialogFragment;
    public BottomSheetBehavior bottomSheetBehavior;
    public CarCardView carCardView;
    private Handler handler;

    CarData currentCar;

    /**
     * Sends the inspection request. On success it stores the start time in seconds, opens the
     * inspection dialog and starts its timer. On failure it shows the server message. The loading
     * indicator is cleared in both cases.
     */
    private void runRatePickInspection() {
        showLoading(true);
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_tap, "", 0);
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_sent, "", 0);
        mapPresenter.inspect(new CarBookingInteractor.InspectCallback() {
            @Override
            public void onSuccess(List<GalleryImage> images) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_ok, "", 0);

                // Seconds, not milliseconds: 12345 ms is stored as 12.
                long now = (Calendar.getInstance().getTimeInMillis()/1000);

                Preferences.INSTANCE.setTimerInspect(now);
                showLoading(false);

                initInspectCondition(images);
                mapActivityKt.startInspectionTimer();
            }

            @Override
            public void onFail(int code, String message) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_error, "", 0);
                showAlert(message);
                showLoading(false);
            }
        });
    }

    /**
     * Builds the inspection dialog for the given images. Accept leads to the rate pick or rate
     * apply, Fail opens the existing damage dialog, and the third action opens the documents
     * check.
     */
    public void initInspectCondition(final List<GalleryImage> images) {
        // The callback thread is not fixed, and fragment dialogs must be shown on the UI thread.
        runOnUiThread(() -> {
            try {
                InspectConditionFragment inspectCondition = InspectConditionFragment.newInstance();

                inspectCondition.init(new InspectConditionFragment.InspectConditionHandler() {
                    @Override
                    public void OnAccept() {
                        // For a subscription, the presenter's accept step runs before the rate
                        // handling below.
                        if (mapPresenter.isAbonement) {
                            mapPresenter.onAcceptCarClick();
                        }

                        stopTimer();

                        // A rate pack chosen earlier skips the picker and applies it at once. The
                        // return also skips the timer restart at the end of this handler.
                        if (mapPresenter.getmSelectedRatePackId() != null && !mapPresenter.getmSelectedRatePackId().isEmpty()) {
                            onRateSelected(mapPresenter.getmSelectedRatePackId());
                            return;
                        } else {
                            // This branch runs only when the pack id is null or empty, so with
                            // is_any_time the rate is applied with that null or empty id.
                            if (getResources().getBoolean(R.bool.is_any_time)) {
                                onRateSelected(mapPresenter.getmSelectedRatePackId());
                            }
                            // Without is_any_time the rate picker opens. Closing it reopens this
                            // inspection dialog with the same images and restarts the timer.
                            // Finishing from it ends the rent.
                            if(!getResources().getBoolean(R.bool.is_any_time)) {
                                FragmentManager fm = getSupportFragmentManager();
                                rateSelectDialogFragment = RateSelectDialogFragment.newInstance(false);
                                rateSelectDialogFragment.setDelegate(new RateSelectDialogFragment.RateSelectCallback() {
                                    @Override
                                    public void onFinisBook() {
                                        mapPresenter.onFinishRentButtonClick();
                                        stopTimer();
                                    }

                                    @Override
                                    public void onCLoseRate() {
                                        initInspectCondition(images);
                                        mapActivityKt.startInspectionTimer();
                                    }
                                });
                                rateSelectDialogFragment.show(fm, "RateSelectDialogFragmentTag");
                            }
                        }

                        // Reached only when no pack id was set, so the timer stopped above is
                        // started again.
                        mapActivityKt.startInspectionTimer();
                    }

                    @Override
                    public void OnFail() {
                        FragmentManager fm = getSupportFragmentManager();
                        // The damage dialog gets the same images the inspection showed.
                        existingDamageDialogFragment = ExistingDamageDialogFragment.Companion.newInstance(images);
                        existingDamageDialogFragment.show(fm, "existingDamageDialogFragment");
                    }

                    @Override
                    public void OpenDocumentsDialog() {
                        mapPresenter.showCheckDocumentsDialog();
                    }
                });
                inspectCondition.show(getSupportFragmentManager(), "inspectCondition");
            }catch (Throwable e){
                KotlinUtils.logException(e);
            }
        });
    }

    @Override
    public void showCarConditionDialog() {
        mapPresenter.onAcceptCarClick();
    }

    @Override
    public void showRefreshButton(boolean visible) {
        if (visible) {
            mapRefresh.setVisibility(View.VISIBLE);
        } else {
            mapRefresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void showAttachCardScreen(String attachCardUrl) {
        AttachCardViewDelegate.showAttachCardScreen(this, attachCardUrl);
    }

    @Override
    public void attachCardSuccess() {
        showMessage(getString(R.string.bank_card_attached_success_message));
    }

    @Override
    public void showPenaltyDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_penalty_warning, null);
        Button serviceRulesButton = view.findViewById(R.id.service_rules);

        serviceRulesButton.setOnClickListener(view1 -> {
            String url = mBrandingInfo.getLinks().getRefuelingRulesUrl();
            // A null or empty link falls back to the server's "/docs/refueling-rules" page.
            url = TextUtils.isEmpty(url) ? Constants.getServerUrl() + "/docs/refueling-rules" : url;
            ShowUrlService.showUrl(MapActivity.this, url);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.penalty_dialog_title);

        // Only this button finishes the rent with penalties. The refuel button just closes the
        // dialog.
        builder.setNegativeButton(R.string.finish_rent_penalty_dialog_button, (dialogInterface, i) -> mapPresenter.onFinishRentWithPenalties());
        builder.setPositiveButton(R.string.refuel, null);

        builder.show();
    }

    @Override
    public void showConfirmDialog(int confirmationMessage, int confirmButtonText, int notShowAgainCheckBoxMessage) {
        mapActivityKt.showConfirmDialog(confirmationMessage, confirmButtonText, notShowAgainCheckBoxMessage);
    }

    @Override
    public void showNetworkState(boolean networkAvailable) {

        // Looked up on every call rather than kept in a field.
        View mConnectionWarnMessageLayout = findViewById(R.id.internet_lost_message);

        if (networkAvailable) {
            mConnectionWarnMessageLayout.setVisibility(View.GONE);
        } else {
            mConnectionWarnMessageLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMapLoading(boolean mIsLoading) {
        if (mIsLoading) {
            // The button is disabled while loading so a refresh cannot be started twice. Half
            // alpha marks it inactive.
            mapRefresh.setEnabled(false);

            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh_button);
            mapRefresh.startAnimation(rotate);
            mapRefresh.setAlpha(0.5f);

        } else {
            mapRefresh.setEnabled(true);

            // Both the running animation and the view's animation are cleared so the spin stops
            // and the button is reset.
            Animation animation = mapRefresh.getAnimation();
            if (animation != null) {
                animation.cancel();
            }
            mapRefresh.clearAnimation();
            mapRefresh.setAlpha(1.0f);
        }
    }

    @Override
    public void selectCar(BrandingInfo brandingInfo, CarData carData) {
        selectCar(brandingInfo, carData, false);
    }

    @Override
    public void selectCar(BrandingInfo brandingInfo, CarData carData, boolean fullZoom) {
        // The tariffs label is refreshed only in the is_any_time setup.
        if (getResources().getBoolean(R.bool.is_any_time)) {
            mapPresenter.displayTariffsLabel();
        }

        if (_IsRentCar) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        // The fuel station sheet is always hidden on car selection, so only the car sheet is left
        // open.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Runs before the card and labels below, which read mapPresenter.getSelectedCar().
        mapPresenter.onCarSelected(carData, "selectCar");
        final UserData userData = sessionRepository.getUserData();
        CarCardModel carCardModel;

        // The active order's car gets the order-based card, any other car the plain one
        if (userData != null
                && sessionRepository.getOrderState() != null
                && userData.getOrder() != null
                && userData.getOrder().getCar().getId().equals(carData.getId())
        ) {
            // The active order's card takes its state and ticket from the order and user data, not
            // from carData.
            carCardModel = CarDataToCarModelMapper.Companion.map(userData.getOrder(), brandingInfo, userData.getOrder().getState(), userData.carTicket, userData);
        } else {
            carCardModel = CarDataToCarModelMapper.Companion.map(carData, brandingInfo, sessionRepository.getUserData());
        }
        // The card gets both its model and the presenter's session repository.
        carCardView.setState(carCardModel);
        carCardView.setSessionRepository(mapPresenter.sessionRepository);
        mMapViewWidget.removeWalkRoute();
        
        _ButtonBookTheCar.setOnClickListener(v -> {
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_tap, "", 0);
            showConfirmDialog(0,0,0);
        });
        _ButtonOpenCloseCar.setOnClickListener(v -> mapPresenter.onOpenCloseCarClick());
        _ButtonBeepHorn.setOnClickListener(v -> mapPresenter.onBeepHornClick(getResources().getBoolean(R.bool.use_refueling)));

        String carModel = mapPresenter.getSelectedCar().getBrand() + " " + mapPresenter.getSelectedCar().getModel();

        String color = carData.getColor();

        // The literal text "null" counts as no colour. A known name maps to the string resource
        // colorname_<trimmed, lower-case name>, so " Red " looks up colorname_red. An unknown name
        // keeps its raw text.
        if (!carData.getColor().equals("null") && !carData.getColor().isEmpty()) {
            int intColor = Utils.getResId("colorname_" + color.trim().toLowerCase(), R.string.class);
            if (intColor > 0) {
                carData.setColor(getResources().getString(intColor));
            }
        } else {
            carData.setColor("");
        }

        // "2" shows AT and "1" shows MT. Any other value leaves the text from the previous
        // selection in place.
        if (carData.getTransmissionType().equals("2")) {
            mCarInfoTransmission.setText("AT");
        } else if (carData.getTransmissionType().equals("1")) {
            mCarInfoTransmission.setText("MT");
        }

        if (getResources().getBoolean(R.bool.uppercaseCarModel)) {
            _CarInfoTextCarModel.setText(carModel.toUpperCase());
        } else {
            _CarInfoTextCarModel.setText(carModel);
        }

        if (!mapPresenter.getSelectedCar().getColor().equals("null") && !mapPresenter.getSelectedCar().getColor().isEmpty()) {
            mCarInfoColor.setVisibility(View.GONE);
        } else {
            mCarInfoColor.setVisibility(View.GONE);
        }

        CarImageCache.setCarImage(mapPresenter.getSelectedCar().getModelImageId(), _ImageCar);
        _TextViewPartnerName.setText(carData.getPartnerName());

        redrawRateData(brandingInfo, carData);


        _ImageCar.setOnClickListener(v -> {
            // Tapping the image focuses the map only when the latitude is not -90.
            if (carData.getLat() != -90F) {
                mMapViewWidget.focusPoint(
                        new Coordinates(carData.getLat(), carData.getLon()),
                        AbstractMapView.ZoomLevel.STREETS
                );
            }
        });

        updateCarFuelInfo(carData);

        // Stored only after the card, labels and fuel info are updated.
        currentCar = carData;

        if (_LicencePlateFragment != null) {
            _LicencePlateFragment.setCarNumber(carData.getRegNumber());

            // An empty number hides the plate. A non-empty number never makes it visible again
            // here.
            if (carData.getRegNumber().isEmpty()) {
                _LicencePlateFragment.setVisibility(View.GONE);
            }
        }

        geocodeAddressOfCar(carData);

        // The listener is set again on each selection, so the route always uses the current state.
        _BottomSheet.findViewById(R.id.build_route_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Route target order: the selected car while booked or with no order, then the
                // selected fuel station, then the map apps opened with no destination.
                boolean bookSelected = sessionRepository.getOrderState() == OrderState.Book;
                Intent bottomIntent, yandexNavi, yandexMaps;

                if (mapPresenter.getSelectedCar() != null && (bookSelected || !sessionRepository.hasOrder())) {
                    bottomIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + mapPresenter.getSelectedCar().getLat() + "," + mapPresenter.getSelectedCar().getLon()));
                    yandexNavi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    yandexNavi.setPackage("ru.yandex.yandexnavi");
                    yandexNavi.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    yandexNavi.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());

                    yandexMaps = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                    yandexMaps.setPackage("ru.yandex.yandexmaps");
                    yandexMaps.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    yandexMaps.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());

                } else if (_SelectedFuelStation != null) {
                    bottomIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + _SelectedFuelStation.lat + "," + _SelectedFuelStation.lon));
                    yandexNavi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    yandexNavi.setPackage("ru.yandex.yandexnavi");
                    yandexNavi.putExtra("lat_to", _SelectedFuelStation.lat);
                    yandexNavi.putExtra("lon_to", _SelectedFuelStation.lon);

                    yandexMaps = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                    yandexMaps.setPackage("ru.yandex.yandexmaps");
                    yandexMaps.putExtra("lat_to", _SelectedFuelStation.lat);
                    yandexMaps.putExtra("lon_to", _SelectedFuelStation.lon);
                } else {
                    bottomIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps"));
                    yandexNavi = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexnavi");
                    yandexMaps = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexmaps");
                }

                // The web maps intent is the chooser's main target. The two navigator intents are
                // added as extra entries at the top of the list.
                Intent chooser = Intent.createChooser(bottomIntent, getString(R.string.navigator_chooser_title));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavi, yandexMaps});
                startActivity(chooser);
            }

                // The passed intent is changed in place. If an activity matches, a fresh launcher
                // intent for it is returned. Otherwise the unresolved intent comes back.
                private Intent createYandexNavIntent(Intent intent, String pkgName) {
                Intent yandexMapIntent = intent;
                yandexMapIntent.setPackage(pkgName);

                yandexMapIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(yandexMapIntent, 0);
                if (!apps.isEmpty()) {
                    // Only the first matching activity is used.
                    ActivityInfo app = apps.get(0).activityInfo;

                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.setPackage(pkgName);
                    shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shortcutIntent.setComponent(new ComponentName(app.packageName, app.name));
                    // Starts the chosen app in its own task.
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return shortcutIntent;
                }
                return yandexMapIntent;
            }
        });

        // While the user has orders, the car sheet cannot be swiped away.
        if (userData.orders.size() > 0) {
            bottomSheetBehavior.setHideable(false);
        } else {
            bottomSheetBehavior.setHideable(true);
        }
        // A hidden sheet is expanded after a 200 ms delay. A sheet already shown keeps its state.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            handler.postDelayed(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 200);
        }

        // The navigation button stays hidden while a car card is shown.
        mMapButtonNavigation.setVisibility(View.GONE);

        if (fullZoom) {
            AbstractMapView.ZoomLevel level = AbstractMapView.ZoomLevel.STREETS;
        } else {
            AbstractMapView.ZoomLevel level = AbstractMapView.ZoomLevel.CURRENT;
        }
        mapActivityKt.refreshToolbarTitle();
    }
}
