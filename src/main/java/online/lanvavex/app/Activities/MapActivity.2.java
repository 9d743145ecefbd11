package online.lanvavex.app.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import io.reactivex.subjects.PublishSubject;
import java.util.List;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ServerConnectors.CarPerMinuteRateFetcher;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.ObjectInspect;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.FuelIndicator;
import online.lanvavex.app.widgets.map.AbstractMapView;

public class MapActivity  extends BaseLanvavexActivity implements MapView, NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener,
        RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {



    /** ссылка на себя **/
    public static MapActivity mapActivity;

    /** кнопки и прочее **/
    private Toolbar _ToolBar = null; //менюшка
    public ImageView mMapButtonNavigation;
    public ImageView mMyLocationButton = null;
    private CardView mCallTaxiCard;
    private Button mapQrButton;

    private Button _ButtonOpenCloseCar;
    private Button _ButtonBeepHorn;
    private Button _ButtonFinishRent;
    public Button _ButtonBookTheCar = null; //кнопка бронирования
    private CarPerMinuteRateFetcher _CarPerMinuteRateFetcher;
    private LinearLayout _LayoutRates = null;
    private LinearLayout _LayoutUnderRate;
    public LinearLayout _LayoutRentButtons = null;

    public BottomSheetBehavior bottomSheetBehavior;
    /** минимайзен фрагмент **/
    public NestedScrollView _BottomSheetFuelStation = null; // bottomSheet
    private TextView mNameFuelStation;
    private TextView mTypeFuelStation;
    private TextView mAddressFuelStation;
    //мини-минимайзен информации об аренде:
    private TextView mOverrunText;
    private TextView _TextRate; //ставка минутная
    private TextView textViewPersonalTariff; //тариф Персональный.
    private TextView textViewCorporateTariff; //тариф Корпоративный.
    private TextView _TextRateMeasure;
    private TextView _TextRateComment;
    private FuelIndicator mFuelIndicator;
    private TextView mCarInfoColor;
    private TextView mCarInfoTransmission;
    /** для старых видов:**/
    /** элементы UI **/
    private TextView _CarInfoTextCarModel;
    private TextView mCarInfoTextAddress; // адрес
    private ImageView _ImageCar; //иконка машины

    private ImageView imageViewInfoButton;
    private ImageView imageViewInsuranceButton;
    /** для основной активности  **/
    private TextView _TextViewPartnerName; //Текущий партнер
    private ViewGroup mMainViewContainer;
    private RelativeLayout _IndicatorLoadData; // крутилка при загрузке

    public NestedScrollView _BottomSheet;


    public DrawerLayout _DrawerLayout; //шторка
    private ImageView drawerMenuButton;
    private ImageView drawerBackground;
    private ActionBarDrawerToggle mDrawerToggle;

    public MapPresenter mapPresenter;
    private View viewPersonalTariffLine;
    private View viewCorporateTariffLine;
    private ConstraintLayout tariffsContainer;

    public boolean _IsRentCar;

    private Typeface fontRobotoLight;
    private Typeface fontRobotoMedium;

    private SharedPreferences mSharedPreferencesInstance;

    private ImageView mapRefresh = null;

    private ImageView _ButtonFuelstation = null; //кнопка заправок
    private FuelStationData _SelectedFuelStation = null;

    public SessionRepository sessionRepository;

    public AbstractMapView mMapViewWidget;
    /** карточка машины **/
    public CarCardView carCardView;
    private Button functionalSquareButton;
    public AnalyticAggregator mAnalyticAggregator;

    public PublishSubject<ObjectInspect> subject;
    public MapActivityKt mapActivityKt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before the abort check, so the static reference points at
        // this instance even when creation stops early.
        mapActivity = this;

        super.onCreate(savedInstanceState);

        // On abort nothing below runs, so every view field, the presenter wiring and
        // mMapViewWidget stay null for this instance.
        if(shouldAbort()){
            return;
        }
        // Kept ahead of all view setup. mapPresenter is read further down in this method and is
        // never assigned in it.
        getMvpDelegate().onCreate(savedInstanceState);
        subject = PublishSubject.create();
        mSharedPreferencesInstance = getApplicationContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        Preferences.INSTANCE.setFirstRun(false);

        mAnalyticAggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
        fontRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        fontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        sessionRepository = Injector.getInstance().provideSessionComponent().getSessionRepository();

        // The car card content is inflated into _BottomSheet here. The findViewById calls for
        // rate, fuel and car info views below depend on this happening first.
        setContentView(R.layout.navigation_drawer);
        _BottomSheet = (NestedScrollView) findViewById(R.id.bottomSheet);
        // The resource flag picks which card layout fills the sheet. Both layouts must provide the
        // ids looked up below.
        if (getResources().getBoolean(R.bool.new_car_card)){
            getLayoutInflater().inflate(R.layout.car_bottom_sheet_layout_new, _BottomSheet, true);
        }
        else {
            getLayoutInflater().inflate(R.layout.car_bottom_sheet_layout, _BottomSheet, true);
        }

        mMainViewContainer = (ViewGroup) findViewById(R.id.activity_map);
        _ToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_ToolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _ToolBar.setOnClickListener(v -> _lambda$onCreate$0(v));

        //шторка
        _DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(getResources().getBoolean(R.bool.navDrawerScrimAccent)){
            // An alpha of 0x99 is 153 of 255, roughly 60% opacity over the accent colour.
            int colorWithAlpha = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.colorAccent), 0x99); // 60% opacity
            _DrawerLayout.setScrimColor(colorWithAlpha);
        }

        // Ties the drawer to the toolbar's navigation icon. The drawer listener is registered
        // right after so the icon follows drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, _DrawerLayout, _ToolBar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        _DrawerLayout.addDrawerListener(mDrawerToggle);
        _IndicatorLoadData = (RelativeLayout) findViewById(R.id.bacground_load_fuelstation);
        drawerBackground = findViewById(R.id.bacground_menu_image);


        if(getResources().getBoolean(R.bool.is_background_image)
        ){
            drawerBackground.setVisibility(View.VISIBLE);
        }
        initDrawerAndToolBar();


        _TextRate = (TextView) findViewById(R.id.rate_text);
        _TextRateComment = (TextView) findViewById(R.id.textRateComment);
        _TextRateMeasure = (TextView) findViewById(R.id.textRateMeasure);
        mFuelIndicator = findViewById(R.id.layoutFuel);
        _LayoutRates = (LinearLayout) findViewById(R.id.rate_layout);

        _LayoutUnderRate = (LinearLayout) findViewById(R.id.layoutUnderRate);
        _ButtonFinishRent = (Button) findViewById(R.id.buttonFinishRent);
        _ButtonBookTheCar = (Button) findViewById(R.id.buttonBookTheCar);
        _ButtonOpenCloseCar = (Button) findViewById(R.id.buttonOpenCloseCar);
        _ButtonBeepHorn = (Button) findViewById(R.id.buttonBeepHorn);


        _TextViewPartnerName = (TextView) findViewById(R.id.partner_name);
        _TextViewPartnerName.setTypeface(Typeface.DEFAULT_BOLD);


        _LayoutRentButtons = (LinearLayout) findViewById(R.id.layoutRentButtons);



        ImageView buttonZoomIn = (ImageView) findViewById(R.id.buttonZoomIn);
        ImageView buttonZoomOut = (ImageView) findViewById(R.id.buttonZoomOut);

        buttonZoomIn.setOnClickListener(v -> _lambda$onCreate$1(v));
        // Zoom buttons are wired before mMapViewWidget exists. Their handlers only work once the
        // map widget has been created at the end of this method.
        buttonZoomOut.setOnClickListener(v -> _lambda$onCreate$2(v));

        mMapButtonNavigation = (ImageView) findViewById(R.id.button_navigation);
        mMapButtonNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Destinations are picked in this order: the selected car, but only while it is
                // booked or there is no order at all; then the selected fuel station; then the
                // navigation apps are opened with no destination.
                boolean isBooked = sessionRepository.getOrderState() == OrderState.Book;
                Intent googleIntent, yNaviIntent, yMapsIntent;
                if (mapPresenter.getSelectedCar() != null && (isBooked || !sessionRepository.hasOrder())) {
                    googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mapPresenter.getSelectedCar().getLat() + "," + mapPresenter.getSelectedCar().getLon()));
                    yNaviIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    yNaviIntent.setPackage("ru.yandex.yandexnavi");
                    yNaviIntent.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    yNaviIntent.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());
                    yMapsIntent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                    yMapsIntent.setPackage("ru.yandex.yandexmaps");
                    yMapsIntent.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
                    yMapsIntent.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());
                } else if (_SelectedFuelStation != null) {
                    googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + _SelectedFuelStation.lat + "," + _SelectedFuelStation.lon));
                    yNaviIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    yNaviIntent.setPackage("ru.yandex.yandexnavi");
                    yNaviIntent.putExtra("lat_to", _SelectedFuelStation.lat);
                    yNaviIntent.putExtra("lon_to", _SelectedFuelStation.lon);
                    yMapsIntent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
                    yMapsIntent.setPackage("ru.yandex.yandexmaps");
                    yMapsIntent.putExtra("lat_to", _SelectedFuelStation.lat);
                    yMapsIntent.putExtra("lon_to", _SelectedFuelStation.lon);
                } else {

                    googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));

                    yNaviIntent = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexnavi");
                    yMapsIntent = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexmaps");
                }
                // The web maps intent is the chooser's main target. The two package-bound intents
                // are added as initial intents so they appear even though they do not answer
                // ACTION_VIEW.
                Intent chooserIntent = Intent.createChooser(googleIntent, getString(R.string.navigator_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yNaviIntent, yMapsIntent});
                startActivity(chooserIntent);
            }

            // Changes and may return the passed intent. If the package has no launcher activity,
            // the bare launcher intent bound to that package is returned unresolved. If there are
            // several, the first match is used.
            private Intent createYandexNavIntent(Intent yandexIntent, String packageName) {
                Intent intent = yandexIntent;
                intent.setPackage(packageName);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
                if (!infos.isEmpty()) {
                    ActivityInfo activityInfo = infos.get(0).activityInfo;
                    Intent intent2 = new Intent(Intent.ACTION_MAIN);
                    intent2.setPackage(packageName);
                    intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent2.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent = intent2;
                }
                return intent;
            }
        });


        _CarPerMinuteRateFetcher = new CarPerMinuteRateFetcher(this);

        _CarInfoTextCarModel = (TextView) findViewById(R.id.car_model);
        mCarInfoColor = findViewById(R.id.car_color_text);
        mCarInfoColor.setTypeface(Typeface.DEFAULT_BOLD);
        mCarInfoTransmission = findViewById(R.id.car_transmission);
        mCarInfoTransmission.setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) findViewById(R.id.distance)).setTypeface(Typeface.DEFAULT_BOLD);
        mCarInfoTextAddress = (TextView) findViewById(R.id.car_address);
        mOverrunText = (TextView)findViewById(R.id.overrun);

        _ImageCar = (ImageView) findViewById(R.id.car_image);

        mNameFuelStation = (TextView) findViewById(R.id.fuel_station_name_text);
        mTypeFuelStation = (TextView) findViewById(R.id.fuel_station_type_text);
        mAddressFuelStation = (TextView) findViewById(R.id.fuel_station_addres_text);
        mapRefresh = (ImageView) findViewById(R.id.mapRefresh);

        mapRefresh.setOnClickListener(v -> _lambda$onCreate$3(v));
        _ButtonFuelstation = (ImageView) findViewById(R.id.button_fuelstation);

        mMyLocationButton = (ImageView) findViewById(R.id.button_stub_my_location);

        mapQrButton = findViewById(R.id.qrButton);

        // drawerMenuButton is only looked up under this flag, and the tariff views only under
        // is_any_time as well. Outside those flags these fields stay null.
        if(getResources().getBoolean(R.bool.showNavigationDrawerIcon)){
            drawerMenuButton = (ImageView) findViewById(R.id.image_view_open_drawer_menu);
            if(getResources().getBoolean(R.bool.is_any_time)){
                textViewCorporateTariff = (TextView) findViewById(R.id.corporateTariff);
                textViewPersonalTariff = (TextView) findViewById(R.id.personalTariff);
                viewPersonalTariffLine = (View) findViewById(R.id.personalTariffLine);
                viewCorporateTariffLine = (View) findViewById(R.id.corporateTariffLine);
                tariffsContainer = (ConstraintLayout) findViewById(R.id.layoutTariffsContainer);

                tariffsContainer.setVisibility(View.VISIBLE);
                drawerMenuButton.setVisibility(View.VISIBLE);
                textViewCorporateTariff.setOnClickListener(v -> _lambda$onCreate$4(v));

                textViewPersonalTariff.setOnClickListener(v -> _lambda$onCreate$5(v));
            }
            drawerMenuButton.setOnClickListener(view -> _lambda$onCreate$6(view));
        }
        imageViewInsuranceButton = (ImageView)findViewById(R.id.button_ensurance);
        imageViewInfoButton = findViewById(R.id.button_info);

        imageViewInsuranceButton.setOnClickListener(v -> _lambda$onCreate$7(v));

        // The newer CarCardView is used when the car view version is 4, beta functions are on, or
        // the user's access level contains "technician" in any letter case. Otherwise the older
        // bottom-sheet layout is used.
        if(mapPresenter.configRepository.getAndroidCarViewVersion() != 4
                && !mapPresenter.userSettingsRepository.isBetaFunctionsEnabled()
                && !(mapPresenter.sessionRepository.getUserData() != null && mapPresenter.sessionRepository.getUserData().accessLevel.toLowerCase().contains("technician"))
        ) {
            carCardView = findViewById(R.id.carCardViewTest);
            carCardView.setVisibility(View.GONE);
            // bottomSheetBehavior always follows whichever card is visible, and the other card is
            // hidden. Later code must not assume which view backs it.
            bottomSheetBehavior = BottomSheetBehavior.from(_BottomSheet);
            _BottomSheet.setVisibility(View.VISIBLE);
        }
        else{
            carCardView = findViewById(R.id.carCardViewTest);
            carCardView.setRestApi(mapPresenter.restApi);
            // functionalSquareButton is only assigned on this branch and only with this flag. On
            // every other path it stays null.
            if (getResources().getBoolean(R.bool.use_square_functional_button)) {
                functionalSquareButton = findViewById(R.id.functionalSquareButton);
                carCardView.setSquareButton(functionalSquareButton);
            }
            carCardView.setScanQrCodeCallback(() -> _lambda$onCreate$8());
            carCardView.setReserveCallback(number -> _lambda$onCreate$9(number));
            carCardView.setGetDirectionPressed(() -> _lambda$onCreate$10());
            carCardView.setLockUnlockPressed(() -> _lambda$onCreate$11());
            carCardView.setUnlockPressed(() -> _lambda$onCreate$12());
            carCardView.setLockPressed(() -> _lambda$onCreate$13());
            carCardView.setCancelBookPressed(() -> _lambda$onCreate$14());
            carCardView.setFinishPressed(() -> _lambda$onCreate$15());
            carCardView.setBeepHornPressed(() -> _lambda$onCreate$16());
            carCardView.setOnRefuelPressed(() -> _lambda$onCreate$17());
            carCardView.setTellAboutProblemPressed(() -> _lambda$onCreate$19());

            carCardView.setOnActPressed(() -> _lambda$onCreate$20());

            carCardView.setOnTariffInfoPressed((numberOfReplenishments, limit) -> _lambda$onCreate$21(numberOfReplenishments, limit));

            carCardView.setOnChangePeekHeight(peek -> _lambda$onCreate$22(peek));

            carCardView.setOnWarmUpClicked(() -> _lambda$onCreate$23());

            carCardView.setOnChangeTariffPressed(() -> _lambda$onCreate$24());

            carCardView.setOnTariffPressed(str -> _lambda$onCreate$25(str));

            carCardView.setOnFinishSetState(() -> _lambda$onCreate$26());

            carCardView.setVisibility(View.VISIBLE);
            bottomSheetBehavior = BottomSheetBehavior.from(carCardView);
            _BottomSheet.setVisibility(View.GONE);
        }

        // The fuel station sheet has its own behaviour, independent of bottomSheetBehavior. The
        // callback below keeps the two in step.
        _BottomSheetFuelStation = (NestedScrollView) findViewById(R.id.bottomSheet_FuelStation);

        // The hidden state is only accepted while the sheet is hideable, so hideable is set first.
        // The card starts hidden until a car is selected.
        bottomSheetBehavior.setHideable(true);
        if(bottomSheetBehavior.isHideable()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        BottomSheetBehavior bottomSheetBehaviorFuelStation = BottomSheetBehavior.from(_BottomSheetFuelStation);

        bottomSheetBehaviorFuelStation.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // During a rent, closing the fuel station sheet brings the car sheet back expanded
                // and makes it non-hideable, so the rent card cannot be swiped away.
                if (_IsRentCar && newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setHideable(false);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (mapPresenter.getSelectedCar() == null && newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    _SelectedFuelStation = null;
                }
                // While renting, any settling of the fuel station sheet drops the station and
                // hides the navigation button.
                if (_IsRentCar && newState == BottomSheetBehavior.STATE_SETTLING) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    _SelectedFuelStation = null;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

        // Same rule as for the car card: hideable must be on before the hidden state is requested.
        bottomSheetBehaviorFuelStation.setHideable(true);
        if(bottomSheetBehaviorFuelStation.isHideable()){
            bottomSheetBehaviorFuelStation.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        // The filters button listener is attached in both cases, but only the visible button can
        // be tapped.
        if(mapPresenter.isAllowShowingFiltersButton()){
            findViewById(R.id.button_filters).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.button_filters).setVisibility(View.GONE);
        }

        findViewById(R.id.button_filters).setOnClickListener(v -> _lambda$onCreate$27(v));

        // This replaces any callback set earlier on this behaviour rather than adding another one.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding the card deselects the car through the presenter, drops the walking route
                // and gives the map its full height back.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    mapPresenter.onCarSelected(null, "bottomSheetBehavior");
                    mMapViewWidget.removeWalkRoute();
                    mMapViewWidget.setPadding(0);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED && getResources().getBoolean(R.bool.is_any_time)) {
                    // Keeps map content above the collapsed card. For example, a peek height of
                    // 300 px gives a padding of 320 px.
                    mMapViewWidget.setPadding(bottomSheetBehavior.getPeekHeight() + 20);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED && getResources().getBoolean(R.bool.is_any_time)) {
                    mMapViewWidget.setPadding(bottomSheet.getHeight() + 20);
                    // The version 4 check implies the CarCardView branch, the only place
                    // functionalSquareButton can be set.
                    if (getResources().getBoolean(R.bool.use_square_functional_button)
                            && mapPresenter.configRepository.getAndroidCarViewVersion() == 4)
                        functionalSquareButton.animate().setDuration(0).translationY(functionalSquareButton.getHeight());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (getResources().getBoolean(R.bool.use_square_functional_button)) {
                    // Null whenever the older card is in use or the square-button flag was off
                    // when the card was built.
                    if (functionalSquareButton == null)
                        return;
                    // Between collapsed and hidden the offset is negative, so its magnitude is
                    // used. For example, an offset of -0.5 on a 120 px button moves it down 60 px.
                    if (slideOffset < 0)
                        slideOffset = -slideOffset;
                    if (0 >= slideOffset || slideOffset <= 1)
                        functionalSquareButton.animate().setDuration(0).translationY(slideOffset * functionalSquareButton.getHeight());
                }
            }
        });

        mCallTaxiCard = (CardView) findViewById(R.id.taxi_call_card);

        AppCompatImageButton taxiButton = findViewById(R.id.taxi_button);
        AppCompatImageButton allCarsharingButton = findViewById(R.id.all_carsharing_button);
        taxiButton.setOnClickListener(view -> _lambda$onCreate$28(view));
        allCarsharingButton.setOnClickListener(view -> _lambda$onCreate$29(view));

        KotlinUtils.log("MapActivity.onCreate set map");
        // Created only after all views exist, because the map type comes from the presenter's
        // config. The closure passed here is called back by the map widget.
        mMapViewWidget = AbstractMapView.Companion.getFromMapType(this, mapPresenter.configRepository.getAndroidMap(), (ViewGroup) findViewById(R.id.mapContainer), true, () -> _lambda$onCreate$30());

        // The scale is read as a raw float from a dimen resource, so a value such as 1.5 keeps its
        // fraction instead of being converted to pixels.
        TypedValue val = new TypedValue();
        this.getResources().getValue(R.dimen.const_scale_image, val, true);
        float scale = val.getFloat();
        mMapViewWidget.setScale(scale);

        // Saved state is passed to the map widget after its scale is set, matching the activity's
        // own onCreate.
        mMapViewWidget.onCreate(savedInstanceState);

        mapActivityKt.onCreate();

        // Runs last, once the card, the sheets and the map widget are all in place.
        setPositiveStateUI(true);
    }
}
