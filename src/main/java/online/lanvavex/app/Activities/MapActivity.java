/*
 * Drives the car-sharing map screen. It builds the map widget, the navigation drawer and either
 * the older car sheet or the newer CarCardView, forwards taps to MapPresenter, and draws whatever
 * the presenter pushes back through the MapView methods. Startup runs in a fixed order: onCreate
 * creates the MvpDelegate, which fills mapPresenter, before any presenter use; the map widget then
 * calls onMapReady, which wires the map listeners, attaches the delegate and fires mapReady; the
 * onStart subscription to that relay finally calls mapPresenter.onAttach. bottomSheetBehavior,
 * _IsRentCar and _SelectedFuelStation are shared by the sheet callbacks, back handling and the
 * route buttons, and together decide which sheet stays open and where a route leads. Filter groups
 * live in carDataList and _CarsFilter, damage photos in mapPresenter.mDamagePhotos, and much
 * further work goes to the MapActivityKt helper, which receives the same lifecycle calls.
 */
package online.lanvavex.app.Activities;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import io.reactivex.Single;
import java.io.File;
import online.lanvavex.app.utils.ImageUtils;
import online.lanvavex.app.widgets.map.model.CameraInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.arellomobile.mvp.MvpDelegate;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.ExistingDamage.ExistingDamageDialogFragment;
import online.lanvavex.app.NetworkConnectivityReceiver;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ServerConnectors.CarPerMinuteRateFetcher;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.ObjectInspect;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.widgets.CarBluetoothControlButton;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.FuelIndicator;
import online.lanvavex.app.widgets.LicencePlate;
import online.lanvavex.app.widgets.RoundedProgressDialog;
import online.lanvavex.app.widgets.map.AbstractMapView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.TypedValue;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.utils.KotlinUtils;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import online.lanvavex.app.Analytics;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.data.carBluetooth.BluetoothStateReceiver;
import online.lanvavex.app.tellAboutProblemDialog.TellAboutProblemDialog;
import online.lanvavex.app.widgets.DialogAndroidAlert;
import online.lanvavex.app.widgets.DialogMapsChooser;
import online.lanvavex.app.widgets.LicencePlateBy;
import online.lanvavex.app.widgets.LicencePlateCz;
import online.lanvavex.app.widgets.LicencePlateEmpty;
import online.lanvavex.app.widgets.LicencePlateGe;
import online.lanvavex.app.widgets.LicencePlateKz;
import online.lanvavex.app.widgets.LicencePlateRus;
import online.lanvavex.app.widgets.LicencePlateUa;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.bumptech.glide.Glide;
import com.google.android.material.internal.NavigationMenuView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import online.lanvavex.app.CustomMenuModule;
import online.lanvavex.app.FacebookSharingService;
import online.lanvavex.app.NextApp;
import online.lanvavex.app.ServerConnectors.CarImageCache;
import online.lanvavex.app.SettingsController;
import online.lanvavex.app.TranslationsXmlProcessor;
import online.lanvavex.app.VkSharingService;
import online.lanvavex.app.data.carBluetooth.CarBluetoothControlUtil;
import online.lanvavex.app.utils.KotlinUtilsKt;
import online.lanvavex.app.widgets.SpaceDividerItemDecoration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Window;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.Zone;
import online.lanvavex.app.InspectCar.InspectCarFragment;
import online.lanvavex.app.Utils;
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import online.lanvavex.app.DataModels.CarDataToCarModelMapper;
import online.lanvavex.app.DataModels.GalleryImage;
import online.lanvavex.app.InspectCar.InspectConditionFragment;
import online.lanvavex.app.domain.interactor.CarBookingInteractor;
import online.lanvavex.app.utils.AttachCardViewDelegate;
import online.lanvavex.app.widgets.CarCard.CarCardModel;
import online.lanvavex.app.DataModels.Place;
import online.lanvavex.app.presentation.view.ControlState;
import android.os.Parcelable;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;
import java.util.Locale;
import online.lanvavex.app.DataModels.CarTicketData;
import online.lanvavex.app.DataModels.OrderData;
import online.lanvavex.app.DataModels.RentReport;
import online.lanvavex.app.DataModels.TimeSpanStruct;
import online.lanvavex.app.PersonalDataActivityLK;
import android.Manifest;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import kotlin.jvm.functions.Function0;
import online.lanvavex.app.DataModels.Global;
import online.lanvavex.app.DataModels.MagicButton;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.presentation.activity.PinActivity;
import online.lanvavex.app.presentation.activity.RefuelingActivity;
import online.lanvavex.app.presentation.presenter.MapPresenterKt;
import online.lanvavex.app.widgets.map.model.Route;

/**
 * Main screen of the application
 *
 * Map screen. It serves as the MapView for MapPresenter and handles callbacks from the report,
 * rate-select, reject-car and ticket dialogs. The presenter is attached only after the map widget
 * reports that it is ready.
 *
 * Main map screen: drawer, toolbar, car and fuel station bottom sheets, and the damage photo flow.
 * It implements MapView for MapPresenter and the listener interfaces of the rate, rejection and
 * report dialogs.
 *
 * Map screen and MapView for MapPresenter. It holds the car sheet, the fuel-station sheet, the
 * navigation drawer and the branding-dependent links.
 *
 * Map screen that shows cars and fuel stations, the car card bottom sheet, and the inspection,
 * damage and rate dialogs. It is the MapView driven by MapPresenter.
 *
 * Main map screen and the view side of MapPresenter. It also hosts the photo adapter used by the
 * car report dialog and answers the rate-selection and car-rejection dialogs.
 *
 * The activity itself receives the callbacks of the navigation drawer and of the report,
 * rate-selection and car-rejection dialogs.
 */
public class MapActivity extends BaseLanvavexActivity implements MapView, NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener, RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {
    /**
     * When not null, onActivityResult scrolls it to the newest damage photo after each capture, so
     * the last added slot is visible.
     */
    RecyclerView mDamagePhotosRecyclerView;
    /**
     * When not null, onActivityResult hands it the presenter's damage photo list after each
     * capture and asks it to redraw every slot.
     */
    PhotoRecyclerViewAdapter mDamagesPhotoRecyclerViewAdapter;
    private static final String INSPECT_CONDITION_TAG = "inspectCondition";
    /**
     * Request code for the paired fine and coarse location request; onRequestPermissionsResult
     * acts only when it gets back exactly two results for this code.
     */
    private static final int REQUEST_BLUETOOTH_LOCATION_PERMISSION = 2;
    /**
     * Request code that takePhotoClick starts the camera chooser with; onActivityResult adds a
     * photo only for this code together with RESULT_OK.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 3;
    /**
     * Same text as the tag onFiltersButtonClick passes when it shows the car filter dialog.
     */
    private static final String TAG_CAR_FILTER = "carFilter";
    /**
     * Static, so the value is shared across instances and kept when the activity is recreated
     * within the same process.
     * Static, so the last saved zoom outlives a single activity instance within the process.
     */
    private static double _Zoom = 8;
    /**
     * Filled from the Roboto-Bold asset in onCreate. initDrawerAndToolBar applies it to the
     * toolbar title unless use_default_theme_font is set, so the font must be loaded before that
     * call.
     */
    private Typeface fontRobotoMedium;
    /**
     * Used by initDrawerAndToolBar for the bonuses text when boldTextBonuses is false; loaded in
     * onCreate before the drawer is built.
     */
    private Typeface fontRobotoLight;
    /** карточка машины **/
    public CarCardView carCardView;
    /**
     * Kept after OnFail shows it, so onAfterStartRent can dismiss it once the rent has started.
     */
    private ExistingDamageDialogFragment existingDamageDialogFragment;
    /**
     * Kept after the inspection flow shows it, so onAfterStartRent can dismiss it once the rent
     * has started.
     */
    private RateSelectDialogFragment rateSelectDialogFragment;

    /**
     * Static, so it outlives a recreated activity in the same process. takePhotoClick sets it
     * before the camera starts, and onActivityResult reads it when the result looks like a camera
     * capture, because the camera writes to this URI and does not return the image in the result
     * data.
     */
    public static Uri mOutputFileUri;
    public final static int REQUEST_CODE_DAMAGE_PHOTO = 0;
    // Confirm dialog codes of MapActivityKt.showConfirmDialog.
    public final static int CONFIRM_CODE_BOOK = 0;
    public final static int CONFIRM_CODE_RENT = 1;
    /** ссылка на себя **/
    public static MapActivity mapActivity;
    /**
     * Taken from the application component in onCreate. It records exceptions for unexpected
     * control or alert codes, failed receiver unregistering and empty car ids, and the map_ready
     * flag.
     */
    public AnalyticAggregator mAnalyticAggregator;
    /**
     * Null until setupBrandingInfo runs. onResume, refreshUserData, onCardReserve and showTechMenu
     * check it before use, while setXmlLicencePlate expects it to be set.
     */
    public BrandingInfo mBrandingInfo;
    /**
     * Injected by the MvpDelegate when getMvpDelegate().onCreate runs in onCreate, using
     * provideMapPresenter below, so no code may touch it before that call.
     */
    @InjectPresenter
    public MapPresenter mapPresenter;
    /**
     * Created on first use by getMvpDelegate, which happens in onCreate; the same delegate then
     * receives attach, detach, save and destroy for the rest of the activity's life.
     */
    private MvpDelegate<? extends MapActivity> mMvpDelegate;
    public SessionRepository sessionRepository;
    /**
     * Floating route button. Its click builds a chooser that aims at the selected car, otherwise
     * at the selected fuel station, otherwise at the map apps with no destination.
     */
    public ImageView mMapButtonNavigation;
    private Button mapQrButton;

    /**
     * Set by selectFuelStation and cleared when the fuel sheet hides or the back key closes it.
     * While it is set, onBackPressed does nothing, and the route buttons use it when no selected
     * car qualifies.
     */
    private FuelStationData _SelectedFuelStation = null;
    private ImageView mapRefresh = null;
    private ImageView _ButtonFuelstation = null;
    public Button _ButtonBookTheCar = null; //кнопка бронирования
    private Button _ButtonOpenCloseCar = null;
    /** для основной активности  **/
    private TextView _TextViewPartnerName; //Текущий партнер
    private Button _ButtonFinishRent = null;
    private Button _ButtonBeepHorn = null;
    private ImageView _ImageCar; //иконка машины


    public NestedScrollView _BottomSheet = null;
    /** минимайзен фрагмент **/
    public NestedScrollView _BottomSheetFuelStation = null; // bottomSheet
    public ImageView _nonPhoto = null;
    public Button _ButtonTakePhoto = null;

    /** для старых видов:**/
    /** элементы UI **/
    private TextView _CarInfoTextCarModel = null;
    private TextView mCarInfoTextAddress; // адрес
    private TextView mNameFuelStation = null;
    private TextView mTypeFuelStation = null;
    private TextView mAddressFuelStation = null;
    //мини-минимайзен информации об аренде:
    private TextView mOverrunText = null;
    // Car per minute rate fetching
    private CarPerMinuteRateFetcher _CarPerMinuteRateFetcher = null;
    public ImageView mMyLocationButton = null;
    public AbstractMapView mMapViewWidget;
    public LinearLayout _LayoutRentButtons = null;
    // Text views to show rate
    private TextView _TextRate; //ставка минутная
    private TextView _TextRateComment = null;
    private TextView _TextRateMeasure = null;
    private LinearLayout _LayoutRates = null;
    // Fuel indicator
    private FuelIndicator mFuelIndicator = null;
    // Views to hide info under rate
    private LinearLayout _LayoutUnderRate = null;
    public DrawerLayout _DrawerLayout; //шторка
    private TextView mCarInfoTransmission;
    private TextView mCarInfoColor;
    private TextView _TextToolBarTitle = null;
    private TextView _TextBonuses = null;
    private TextView _TextRides = null;
    private TextView _TextRun = null;
    private TextView _TextUserName = null;
    private TextView _TextPromoCode = null;
    /** кнопки и прочее **/
    private Toolbar _ToolBar = null; //менюшка
    private RelativeLayout _IndicatorLoadData; // крутилка при загрузке
    private LicencePlate _LicencePlateFragment = null;
    /**
     * Keys of the car groups that should be drawn. sortCarsForFilters keeps one entry per group
     * that is checked or new, and showCarsWithFilters replaces the list with a copy of whatever it
     * is given.
     */
    public List<String> _CarsFilter = new ArrayList<>();
    /**
     * The private "Prefs" file opened in onCreate. It holds the accepted licence agreement URL
     * under use_agreement and the first_rent flag.
     */
    private SharedPreferences mSharedPreferencesInstance;
    /**
     * Same key that setupBrandingInfo reads when it decides whether the licence agreement dialog
     * must be shown again.
     */
    final String USE_AGREEMENT = "use_agreement";
    /**
     * Created and registered in onResume. onStop unregisters it and sets it back to null, so the
     * next onResume creates and registers a new receiver.
     */
    private BroadcastReceiver mBluetoothStateReceiver;
    /**
     * Registered in onResume only while null. onStop unregisters it and sets it to null, which
     * lets the next onResume register it again.
     */
    private NetworkConnectivityReceiver mNetworkConnectivityReceiver;
    /**
     * Toggled by the fuel station button set up in refreshFuelStation: the first tap draws the
     * markers, the next tap clears them.
     */
    private boolean mIsVisibleFuelStationMarkers = false;
    /**
     * Cars grouped by filter key, each holding its group count and checked state. The map is
     * replaced on each sortCarsForFilters.
     * Keyed by string, so putting a car under an existing key replaces the earlier entry.
     */
    public Map<String, CarData> carDataList = new HashMap<>();
    public PublishSubject<ObjectInspect> subject = null;
    private ViewPropertyAnimator mAnimator;
    /**
     * Emits once the map is set up. Because a BehaviorRelay replays its latest value, a
     * subscription made after the map is ready still fires at once.
     * Has no initial value, so subscribers get nothing until the first accept. After that, every
     * late subscriber gets the latest value replayed.
     */
    private BehaviorRelay<Unit> mapReady = BehaviorRelay.create();
    /**
     * Helper built with this activity in the field initializer. onCreate, onStart, onStop and
     * setUpMap forward to it, and it also owns the confirm dialog, the inspection timer and the
     * list of cars to draw.
     */
    public MapActivityKt mapActivityKt = new MapActivityKt(this);

    /**
     * Called by the MvpDelegate to build the injected presenter. The presenter comes from the map
     * DI component, which onStop destroys only when the activity is finishing.
     */
    @ProvidePresenter
    public MapPresenter provideMapPresenter() {
        return Injector.getInstance().provideMapComponent().getMapPresenter();
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed sheet expansion
     * posted in selectCar also runs on the main thread.
     */
    private Handler handler = new Handler();

    private ViewGroup mMainViewContainer;
    /**
     * True while the user has at least one order. Several sheet callbacks read it to keep the car
     * sheet locked open and expanded during a rent instead of hiding it.
     */
    public boolean _IsRentCar = false;
    /**
     * Guards setupBrandingInfo so the licence agreement dialog is shown at most once for this
     * activity instance, even when branding arrives several times.
     */
    public Boolean isOpenWebView = false;

    /**
     * The car last passed to selectCar. setXmlLicencePlate reads its plate number when it rebuilds
     * the plate widget, and onCardTariffInfo adds its id to the rates URL.
     */
    CarData currentCar = null;
    /**
     * Starts with a value, so any subscriber gets an event at once; sortCarsForFilters emits again
     * each time the groups are rebuilt.
     */
    public BehaviorRelay<Unit> carFilterUpdates = BehaviorRelay.createDefault(Unit.INSTANCE);
    private CardView mCallTaxiCard;
    /**
     * Created on the first showLoadingDialog(true) and reused afterwards, so at most one progress
     * dialog exists.
     */
    private RoundedProgressDialog mLoadingDialog;
    private NavigationView mNavigationView;
    private View mNavigationViewFooter;
    private ImageView drawerBackground;
    private ConstraintLayout tariffsContainer;
    private TextView textViewPersonalTariff; //тариф Персональный.
    private View viewPersonalTariffLine;
    private TextView textViewCorporateTariff; //тариф Корпоративный.
    private View viewCorporateTariffLine;
    private ImageView imageViewInsuranceButton;
    private ImageView imageViewInfoButton;
    private ImageView drawerMenuButton;
    /**
     * Set only when the new car card is used and use_square_functional_button is on; otherwise it
     * stays null, and showLoadingButton and onSlide check for that.
     */
    private Button functionalSquareButton;

    /**
     * May be null; setBluetoothControlState checks it before forwarding the Bluetooth state.
     */
    public CarBluetoothControlButton mAlertBluetoothButton;
    /**
     * The Bluetooth step of the last confirm dialog that embedded one.
     */
    public BluetoothFragment bluetoothFragment;
    public JSInterface jsInterface = new JSInterface(this);

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Behavior of whichever sheet onCreate picked: the older _BottomSheet or carCardView. All car
     * sheet hiding, expanding and peek changes go through this one object.
     */
    public BottomSheetBehavior bottomSheetBehavior;

    /**
     * Keys actually drawn by the last showCarsWithFilters. Comparing its size with carDataList's
     * size tells whether a filter narrows the cars shown.
     */
    public List<String> newArray = new ArrayList<String>();
    /**
     * Last balance text stored by refreshUserData, which updates it only when a currency symbol is
     * appended. showPersonalAccountPage passes it on as the bonus extra.
     */
    private String bonus = "0";
    /**
     * The single running free booking countdown. Cancelling the booking, hiding the timer and
     * restarting it all cancel it and set it to null first, so two timers do not update the title
     * at once.
     */
    private CountDownTimer mFreeBookCountDownTimer;

    /**
     * Starts at 0. showCarsWithFilters emits the summed number of cars in the checked groups.
     */
    public BehaviorRelay<Integer> carFilterCount = BehaviorRelay.createDefault(0);

    /**
     * Set by showFreeBookTimer. While it is true the running timer skips title and card updates,
     * because the countdown then belongs to the inspection.
     */
    boolean isInspect = false;

    /**
     * Lock held by showCarsWithFilters while it counts the filtered cars and draws the markers.
     */
    private final Object _Locker = new Object();


    /**
     * Upper limit of damage photos. takePhotoClick refuses to start the camera once the list holds
     * this many, and the photo adapter stops offering an empty slot at this size.
     */
    public int maxFinishRentPhotos = 10;























    /**
     * Builds the whole screen. The delegate must be created before the first mapPresenter access,
     * and the map widget last, because its ready callback needs the sheets, buttons and listeners
     * set up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mapActivity = this;

        super.onCreate(savedInstanceState);

        // When the base activity asks to abort, none of the views, the presenter or the map below
        // are created.
        if(shouldAbort()){
            return;
        }
        // Creating the delegate injects mapPresenter through provideMapPresenter. Every presenter
        // read below, such as the config checks for the car card, relies on this coming first.
        getMvpDelegate().onCreate(savedInstanceState);
        subject = PublishSubject.create();
        mSharedPreferencesInstance = getApplicationContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        Preferences.INSTANCE.setFirstRun(false);

        mAnalyticAggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
        fontRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        fontRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        sessionRepository = Injector.getInstance().provideSessionComponent().getSessionRepository();

        // The car sheet content is inflated into _BottomSheet with attachToRoot set, so the
        // findViewById calls below can find its views from the activity. new_car_card chooses
        // which of the two layouts.
        setContentView(R.layout.navigation_drawer);
        _BottomSheet = findViewById(R.id.bottomSheet);
        if (getResources().getBoolean(R.bool.new_car_card)){
            getLayoutInflater().inflate(R.layout.car_bottom_sheet_layout_new, _BottomSheet, true);
        }
        else {
            getLayoutInflater().inflate(R.layout.car_bottom_sheet_layout, _BottomSheet, true);
        }

        mMainViewContainer = findViewById(R.id.activity_map);
        _ToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(_ToolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _ToolBar.setOnClickListener(v -> onToolbarClick(v));

        //шторка
        _DrawerLayout = findViewById(R.id.drawer_layout);
        // With navDrawerScrimAccent set, the dim overlay behind the open drawer uses the accent
        // color instead of the default scrim.
        if(getResources().getBoolean(R.bool.navDrawerScrimAccent)){
            int colorWithAlpha = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.colorAccent), 0x99); // 60% opacity
            _DrawerLayout.setScrimColor(colorWithAlpha);
        }

        // The toggle links the drawer to the toolbar's hamburger icon. Adding it as a drawer
        // listener animates the icon, and onPostCreate syncs its state afterwards.
        mDrawerToggle = new ActionBarDrawerToggle(this, _DrawerLayout, _ToolBar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        _DrawerLayout.addDrawerListener(mDrawerToggle);
        _IndicatorLoadData = findViewById(R.id.bacground_load_fuelstation);
        drawerBackground = findViewById(R.id.bacground_menu_image);


        if(getResources().getBoolean(R.bool.is_background_image)
        ){
            drawerBackground.setVisibility(View.VISIBLE);
        }
        // Must run after drawerBackground is looked up and the fonts are loaded, because the
        // drawer setup reads both.
        initDrawerAndToolBar();


        _TextRate = findViewById(R.id.rate_text);
        _TextRateComment = findViewById(R.id.textRateComment);
        _TextRateMeasure = findViewById(R.id.textRateMeasure);
        mFuelIndicator = findViewById(R.id.layoutFuel);
        _LayoutRates = findViewById(R.id.rate_layout);

        _LayoutUnderRate = findViewById(R.id.layoutUnderRate);
        _ButtonFinishRent = findViewById(R.id.buttonFinishRent);
        _ButtonBookTheCar = findViewById(R.id.buttonBookTheCar);
        _ButtonOpenCloseCar = findViewById(R.id.buttonOpenCloseCar);
        _ButtonBeepHorn = findViewById(R.id.buttonBeepHorn);


        _TextViewPartnerName = findViewById(R.id.partner_name);
        _TextViewPartnerName.setTypeface(Typeface.DEFAULT_BOLD);


        _LayoutRentButtons = findViewById(R.id.layoutRentButtons);



        ImageView buttonZoomIn = findViewById(R.id.buttonZoomIn);
        ImageView buttonZoomOut = findViewById(R.id.buttonZoomOut);

        buttonZoomIn.setOnClickListener(v -> onZoomInClick(v));
        buttonZoomOut.setOnClickListener(v -> onZoomOutClick(v));

        mMapButtonNavigation = findViewById(R.id.button_navigation);
        // The route target is the selected car when there is no order or the order is only a
        // booking. Otherwise it is the selected fuel station, and with neither the map apps open
        // without a destination. The chooser offers the Google Maps link first and the two Yandex
        // intents as extra choices.
        mMapButtonNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isBooked lets a booked car stay a route target while an order exists; any later
                // order state sends the route to a fuel station instead.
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
                Intent chooserIntent = Intent.createChooser(googleIntent, getString(R.string.navigator_chooser_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yNaviIntent, yMapsIntent});
                startActivity(chooserIntent);
            }

            // Works like the activity's createYandexNavIntent: it adds the package and launcher
            // category to the given intent and, when an activity resolves, returns a new explicit
            // MAIN intent for the first match; otherwise it returns the modified input.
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


        // Used by redrawRateData to fill the rate texts for a selected car when the user has no
        // order.
        _CarPerMinuteRateFetcher = new CarPerMinuteRateFetcher(this);

        _CarInfoTextCarModel = findViewById(R.id.car_model);
        mCarInfoColor = findViewById(R.id.car_color_text);
        mCarInfoColor.setTypeface(Typeface.DEFAULT_BOLD);
        mCarInfoTransmission = findViewById(R.id.car_transmission);
        mCarInfoTransmission.setTypeface(Typeface.DEFAULT_BOLD);
        ((TextView) findViewById(R.id.distance)).setTypeface(Typeface.DEFAULT_BOLD);
        mCarInfoTextAddress = findViewById(R.id.car_address);
        mOverrunText = findViewById(R.id.overrun);

        _ImageCar = findViewById(R.id.car_image);

        mNameFuelStation = findViewById(R.id.fuel_station_name_text);
        mTypeFuelStation = findViewById(R.id.fuel_station_type_text);
        mAddressFuelStation = findViewById(R.id.fuel_station_addres_text);
        mapRefresh = findViewById(R.id.mapRefresh);

        mapRefresh.setOnClickListener(v -> onRefreshMapClick(v));
        _ButtonFuelstation = findViewById(R.id.button_fuelstation);

        mMyLocationButton = findViewById(R.id.button_stub_my_location);

        mapQrButton = findViewById(R.id.mapQrButton);

        // The drawer menu button exists only with showNavigationDrawerIcon. The personal and
        // corporate tariff switch is also set up only when is_any_time is on, so the tariff views
        // stay null otherwise.
        if(getResources().getBoolean(R.bool.showNavigationDrawerIcon)){
            drawerMenuButton = findViewById(R.id.image_view_open_drawer_menu);
            if(getResources().getBoolean(R.bool.is_any_time)){
                textViewCorporateTariff = findViewById(R.id.corporateTariff);
                textViewPersonalTariff = findViewById(R.id.personalTariff);
                viewPersonalTariffLine = findViewById(R.id.personalTariffLine);
                viewCorporateTariffLine = findViewById(R.id.corporateTariffLine);
                tariffsContainer = findViewById(R.id.layoutTariffsContainer);

                tariffsContainer.setVisibility(View.VISIBLE);
                drawerMenuButton.setVisibility(View.VISIBLE);
                textViewCorporateTariff.setOnClickListener(v -> onCorporateTariffClick(v));

                textViewPersonalTariff.setOnClickListener(v -> onPersonalTariffClick(v));
            }
            drawerMenuButton.setOnClickListener(view -> onDrawerMenuButtonClick(view));
        }
        imageViewInsuranceButton = findViewById(R.id.button_ensurance);
        imageViewInfoButton = findViewById(R.id.button_info);

        imageViewInsuranceButton.setOnClickListener(v -> onInsuranceButtonClick(v));

        // The older sheet is used unless the car view version is 4, beta functions are enabled, or
        // the user's access level contains technician in any letter case; any of these switches to
        // CarCardView. A level of Technician is lowercased to technician and picks the new card.
        if(mapPresenter.configRepository.getAndroidCarViewVersion() != 4
                && !mapPresenter.userSettingsRepository.isBetaFunctionsEnabled()
                && !(mapPresenter.sessionRepository.getUserData() != null && mapPresenter.sessionRepository.getUserData().accessLevel.toLowerCase().contains("technician"))
        ) {
            carCardView = findViewById(R.id.carCardViewTest);
            carCardView.setVisibility(View.GONE);
            bottomSheetBehavior = BottomSheetBehavior.from(_BottomSheet);
            _BottomSheet.setVisibility(View.VISIBLE);
        }
        else{
            // Each card callback is a Kotlin lambda returning Unit, which is why the handler
            // methods below return Unit.INSTANCE.
            carCardView = findViewById(R.id.carCardViewTest);
            carCardView.setRestApi(mapPresenter.restApi);
            if (getResources().getBoolean(R.bool.use_square_functional_button)) {
                functionalSquareButton = findViewById(R.id.functionalSquareButton);
                carCardView.setSquareButton(functionalSquareButton);
            }
            carCardView.setScanQrCodeCallback(() -> onCardScanQrCode());
            carCardView.setReserveCallback(number -> onCardReserve(number));
            carCardView.setGetDirectionPressed(() -> onCardGetDirection());
            carCardView.setLockUnlockPressed(() -> onCardLockUnlock());
            carCardView.setUnlockPressed(() -> onCardUnlock());
            carCardView.setLockPressed(() -> onCardLock());
            carCardView.setCancelBookPressed(() -> onCardCancelBook());
            carCardView.setFinishPressed(() -> onCardFinish());
            carCardView.setBeepHornPressed(() -> onCardBeepHorn());
            carCardView.setOnRefuelPressed(() -> onCardRefuel());
            carCardView.setTellAboutProblemPressed(() -> onCardTellAboutProblem());

            carCardView.setOnActPressed(() -> onCardAct());

            carCardView.setOnTariffInfoPressed((numberOfReplenishments, limit) -> onCardTariffInfo(numberOfReplenishments, limit));

            carCardView.setOnChangePeekHeight(peek -> onCardPeekHeightChange(peek));

            carCardView.setOnWarmUpClicked(() -> onCardWarmUp());

            carCardView.setOnChangeTariffPressed(() -> onCardChangeTariff());

            carCardView.setOnTariffPressed(str -> onCardBuyTariff(str));

            carCardView.setOnFinishSetState(() -> onCardFinishSetState());

            carCardView.setVisibility(View.VISIBLE);
            // From here on bottomSheetBehavior drives the new card, and the older sheet is hidden.
            bottomSheetBehavior = BottomSheetBehavior.from(carCardView);
            _BottomSheet.setVisibility(View.GONE);
        }

        _BottomSheetFuelStation = findViewById(R.id.bottomSheet_FuelStation);

        // A BottomSheetBehavior can enter STATE_HIDDEN only while hideable, so hideable is set
        // first and the sheet starts hidden until a car is selected.
        bottomSheetBehavior.setHideable(true);
        if(bottomSheetBehavior.isHideable()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        BottomSheetBehavior bottomSheetBehaviorFuelStation = BottomSheetBehavior.from(_BottomSheetFuelStation);

        // Watches the fuel station sheet. When it hides during a rent, the car sheet is locked
        // open and expanded again. When it hides with no selected car, the route button is hidden
        // and the station forgotten, and settling during a rent forgets it as well.
        bottomSheetBehaviorFuelStation.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                if (_IsRentCar && newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setHideable(false);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (mapPresenter.getSelectedCar() == null && newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    _SelectedFuelStation = null;
                }
                if (_IsRentCar && newState == BottomSheetBehavior.STATE_SETTLING) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    _SelectedFuelStation = null;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

        bottomSheetBehaviorFuelStation.setHideable(true);
        if(bottomSheetBehaviorFuelStation.isHideable()){
            bottomSheetBehaviorFuelStation.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        // The presenter decides whether filters may be shown; refreshCars later hides the button
        // again when exactly one car is on the map.
        if(mapPresenter.isAllowShowingFiltersButton()){
            findViewById(R.id.button_filters).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.button_filters).setVisibility(View.GONE);
        }

        findViewById(R.id.button_filters).setOnClickListener(v -> onFiltersButtonClick(v));

        // setBottomSheetCallback replaces any callback set earlier on this behavior. Hiding the
        // car sheet clears the selected car, the walking route and the map padding; under
        // is_any_time the map padding follows the sheet so the map content stays above it.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mMapButtonNavigation.setVisibility(View.GONE);
                    mapPresenter.onCarSelected(null, "bottomSheetBehavior");
                    mMapViewWidget.removeWalkRoute();
                    mMapViewWidget.setPadding(0);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED && getResources().getBoolean(R.bool.is_any_time)) {
                    // Adds 20 px to the peek height, so a 300 px peek gives a 320 px map padding.
                    mMapViewWidget.setPadding(bottomSheetBehavior.getPeekHeight() + 20);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED && getResources().getBoolean(R.bool.is_any_time)) {
                    mMapViewWidget.setPadding(bottomSheet.getHeight() + 20);
                    if (getResources().getBoolean(R.bool.use_square_functional_button)
                            && mapPresenter.configRepository.getAndroidCarViewVersion() == 4)
                        functionalSquareButton.animate().setDuration(0).translationY(functionalSquareButton.getHeight());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // During a slide the square button moves down in proportion to the offset. Offsets
                // between hidden and collapsed are negative, so the sign is flipped first: an
                // offset of -0.5 on a 120 px button moves it 60 px down.
                if (getResources().getBoolean(R.bool.use_square_functional_button)) {
                    if (functionalSquareButton == null)
                        return;
                    if (slideOffset < 0)
                        slideOffset = -slideOffset;
                    if (0 >= slideOffset || slideOffset <= 1)
                        functionalSquareButton.animate().setDuration(0).translationY(slideOffset * functionalSquareButton.getHeight());
                }
            }
        });

        // The taxi card is shown or hidden later by showTaxiButton.
        mCallTaxiCard = findViewById(R.id.taxi_call_card);

        AppCompatImageButton taxiButton = findViewById(R.id.taxi_button);
        AppCompatImageButton allCarsharingButton = findViewById(R.id.all_carsharing_button);
        taxiButton.setOnClickListener(view -> onTaxiButtonClick(view));
        allCarsharingButton.setOnClickListener(view -> onAllCarsharingButtonClick(view));

        KotlinUtils.log("MapActivity.onCreate set map");
        // The map type comes from the presenter's config. The final lambda is onMapReady, which
        // attaches the presenter, so nothing that depends on the presenter being attached may run
        // before the widget reports ready.
        mMapViewWidget = AbstractMapView.Companion.getFromMapType(this, mapPresenter.configRepository.getAndroidMap(), (ViewGroup) findViewById(R.id.mapContainer), true, () -> onMapReady());

        // The scale is stored as a float dimen, so it is read through a TypedValue instead of
        // getDimension.
        TypedValue val = new TypedValue();
        this.getResources().getValue(R.dimen.const_scale_image, val, true);
        float scale = val.getFloat();
        mMapViewWidget.setScale(scale);

        // The map widget gets its own lifecycle calls from this activity, starting with the saved
        // state given here.
        mMapViewWidget.onCreate(savedInstanceState);

        mapActivityKt.onCreate();

        // Sets the initial positive toolbar and status bar colors; it needs mDrawerToggle and the
        // toolbar title view created above.
        setPositiveStateUI(true);
    }



	private void onToolbarClick(final View view) { // toolbar click
		this.mapPresenter.onToolbarClick();
	}

	private void onZoomInClick(View view) { // + zoom in
		mMapViewWidget.zoomIn();
	}

	private void onZoomOutClick(View view) { // - zoom out
		mMapViewWidget.zoomOut();
	}

	/**
	 * Logs the tap before the presenter reloads the map, so the event is logged even if the reload
	 * fails.
	 */
	private void onRefreshMapClick(View view) { // / refresh map
		Analytics.INSTANCE.event(Analytics.AnalyticsEvent.map_refresh_tap, "", 0);
		mapPresenter.onRefreshMapClick();
	}

	private void onCorporateTariffClick(View view) {
		this.mapPresenter.switchToCorporateTariff();
	}

	private void onPersonalTariffClick(View view) {
		this.mapPresenter.switchToPersonalTariff();
	}

	private void onDrawerMenuButtonClick(View view) { // open drawer
		_DrawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * The message names the opposite of the current insurance state; only Yes switches it through
	 * the presenter, and No does nothing.
	 */
	private void onInsuranceButtonClick(View clickSource) { // change insurance

		String message = (MapActivity.this.sessionRepository.getUserData().isInsuranceEnabled()) ?
				getString(R.string.disable_insurance_message) :
				getString(R.string.enable_insurance_message);

		DialogAndroidAlert dialogAlertAndroid = DialogAndroidAlert.Companion.getDialogAlertAndroid(message, getString(R.string.yes), getString(R.string.no), new DialogAndroidAlert.DelegateDialogAndroid() {
			@Override
			public void onSuccess() {
				mapPresenter.switchInsurance();
			}

			@Override
			public void onCancel() {
			}
		});
		dialogAlertAndroid.show(getSupportFragmentManager(), "insuranceDialog");
	}

	/**
	 * Forwards to the QR button's own click handler, so the card and the floating button share one
	 * scanning path.
	 */
	private Unit onCardScanQrCode() { // QR-CODE Button click
		findViewById(R.id.qr_fab2).callOnClick();
		KotlinUtils.log("ON scan qr code clicked");
		return Unit.INSTANCE;
	}

	private Unit onCardReserve(String rateId) { // Reserve car button click

		KotlinUtils.log("ON RESERVE BUTTON clicked");

		long initialSeconds = 0;

		// The user's own free-booking seconds take priority over the branding setting. If neither
		// is available, the value stays 0. A guest has no user data.
		if (mapPresenter.sessionRepository.getUserData() != null && mapPresenter.sessionRepository.getUserData().getFreeBookSeconds() != null)
			initialSeconds = mapPresenter.sessionRepository.getUserData().getFreeBookSeconds();
		else
			if ((mBrandingInfo != null) && (mBrandingInfo.getSettings() != null))
				initialSeconds = (int) mBrandingInfo.getSettings().getFreeBookSeconds();

		// A null rate id is passed on as an empty string. The free booking time goes to the
		// confirm dialog in whole minutes by integer division: 900 seconds give 15 and 90 seconds
		// give 1.
		mapPresenter.selectRate(rateId == null ? "" : rateId);
		showConfirmDialog(CONFIRM_CODE_BOOK, 0, ((int)initialSeconds) / 60);

		return Unit.INSTANCE;
	}

	/**
	 * The destination rule matches the route button in onCreate. The difference is the launching:
	 * the Google Maps intent is bound to that app's package, and with use_custom_maps_chooser the
	 * choice goes through DialogMapsChooser.
	 */
	private Unit onCardGetDirection() { // Navigate button click

		KotlinUtils.log("ON RESERVE BUTTON clicked");

		Intent intent = null, yandexNavIntentToCar = null, yandexMapsIntentToCar = null;
		boolean hasSelectedCar = mapPresenter.getSelectedCar() != null,
				reservedCarIsSelected = (sessionRepository.getOrderState() == OrderState.Book),
				carIsSelected = hasSelectedCar && (reservedCarIsSelected || !sessionRepository.hasOrder());

		if (carIsSelected) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mapPresenter.getSelectedCar().getLat() + "," + mapPresenter.getSelectedCar().getLon()));
			yandexNavIntentToCar = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
			yandexNavIntentToCar.setPackage("ru.yandex.yandexnavi");
			yandexNavIntentToCar.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
			yandexNavIntentToCar.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());

			yandexMapsIntentToCar = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
			yandexMapsIntentToCar.setPackage("ru.yandex.yandexmaps");
			yandexMapsIntentToCar.putExtra("lat_to", mapPresenter.getSelectedCar().getLat());
			yandexMapsIntentToCar.putExtra("lon_to", mapPresenter.getSelectedCar().getLon());
		} else if (_SelectedFuelStation != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + _SelectedFuelStation.lat + "," + _SelectedFuelStation.lon));
			yandexNavIntentToCar = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
			yandexNavIntentToCar.setPackage("ru.yandex.yandexnavi");
			yandexNavIntentToCar.putExtra("lat_to", _SelectedFuelStation.lat);
			yandexNavIntentToCar.putExtra("lon_to", _SelectedFuelStation.lon);

			yandexMapsIntentToCar = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
			yandexMapsIntentToCar.setPackage("ru.yandex.yandexmaps");
			yandexMapsIntentToCar.putExtra("lat_to", _SelectedFuelStation.lat);
			yandexMapsIntentToCar.putExtra("lon_to", _SelectedFuelStation.lon);

		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));
			yandexNavIntentToCar = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexnavi");
			yandexMapsIntentToCar = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexmaps");
		}

		// Binding the package makes the plain intent open only the Google Maps app.
		intent.setPackage("com.google.android.apps.maps");
		Intent chooser;
		List<ApplicationInfo> packages;
		if (getResources().getBoolean(R.bool.use_custom_maps_chooser)) {
			chooser = Intent.createChooser(yandexMapsIntentToCar, getString(R.string.navigator_chooser_title));

			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavIntentToCar});
			// Scans the installed packages; any name containing yandexnavi or yandexmaps shows the
			// two-way chooser dialog, otherwise Google Maps opens directly.
			packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

			boolean yandexNaviFound = false;
			for (ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.contains("yandexnavi") || packageInfo.packageName.contains("yandexmaps")) {
					yandexNaviFound = true;
					break;
				}
			}

			if (yandexNaviFound) {
				DialogMapsChooser.Companion.getDialog(intent, chooser)
						.show(getSupportFragmentManager(), DialogMapsChooser.class.getSimpleName());
			} else {
				startActivity(intent);
			}
		} else {
			// Without the custom chooser the system chooser lists the Google Maps intent first and
			// both Yandex intents as extra choices.
			chooser = Intent.createChooser(intent, getString(R.string.navigator_chooser_title));

			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavIntentToCar, yandexMapsIntentToCar});
			startActivity(chooser);
		}

		return Unit.INSTANCE;
	}

	private Unit onCardLockUnlock() { // Lock/Unlock button click

		mapPresenter.onLockUnlockClick();
		return Unit.INSTANCE;
	}

	private Unit onCardUnlock() { // Open/close car button click

		mapPresenter.onOpenCloseCarClick();
		return Unit.INSTANCE;
	}

	private Unit onCardLock() { // Open/close car button click (alternative)

		mapPresenter.onOpenCloseCarClick();
		return Unit.INSTANCE;
	}

	/**
	 * The free booking countdown is stopped before the confirmation is asked, so no tick changes
	 * the title after the user chose to cancel. Code 4 is the code setupFinishRentButton uses in
	 * the Book state.
	 */
	private Unit onCardCancelBook() { // cancel free booking
		if (mFreeBookCountDownTimer != null) {
			mFreeBookCountDownTimer.cancel();
			mFreeBookCountDownTimer = null;
		}
		showConfirmDialog(4, 0, 0);

		return Unit.INSTANCE;
	}

	private Unit onCardFinish() {

		mapPresenter.sessionRepository.getUserData().getOrder().getCar().getModelType();
		// Code 3 is the code setupFinishRentButton uses for every order state other than Book.
		showConfirmDialog(3, 0, 0);
		return Unit.INSTANCE;
	}

	/**
	 * The horn and refuel taps use the same presenter call; the flag is false here and true in
	 * onCardRefuel.
	 */
	private Unit onCardBeepHorn() {

		mapPresenter.onBeepHornClick(false);
		return Unit.INSTANCE;
	}

	private Unit onCardRefuel() {

		mapPresenter.onBeepHornClick(true);
		return Unit.INSTANCE;
	}

	/**
	 * The dialog reports the chosen condition and the photos through onProblemReportSend, which
	 * hands both to the presenter.
	 */
	private Unit onCardTellAboutProblem() { // tell about problem
		final TellAboutProblemDialog dialog = TellAboutProblemDialog.Companion.newInstance();

		dialog.setOnSendButtonPressed((selectedItem, photos) -> onProblemReportSend(selectedItem, photos));

		dialog.show(getSupportFragmentManager(), "tell_about_problem");
		return Unit.INSTANCE;

	}

	private Unit onProblemReportSend(CarCondition selectedItem, List photos) {
		this.mapPresenter.sendCarPhotos(selectedItem, photos);
		return Unit.INSTANCE;
	}

	private Unit onCardAct() { // open profile act
		ShowUrlService.showUrl(this, Constants.getServerUrl() + "/profile/act");
		return Unit.INSTANCE;
	}

	/**
	 * Each non-null id is appended to the rates URL, and the current car's id follows when one is
	 * selected. With a first id of 5, no second id and car c1 the result is
	 * /api/rates/html?rateId=5&carId=c1.
	 */
	private Unit onCardTariffInfo(String rateId, String ratePackId) { // show rates html
		String url = Constants.getServerUrl() + "/api/rates/html";
		if (rateId != null) url += ("?rateId=" + rateId);
		if (ratePackId != null) url += ("?ratePackId=" + ratePackId);
		if (currentCar != null) url += ("&carId=" + currentCar.getId());
		ShowUrlService.showUrl(this, url);
		return Unit.INSTANCE;
	}

	/**
	 * The card reports its peek height in dp; it is converted to pixels before it reaches the
	 * behavior.
	 */
	private Unit onCardPeekHeightChange(Integer height) { // bottom sheet peek height
		bottomSheetBehavior.setPeekHeight(KotlinUtils.dpToPx(MapActivity.this, height));
		return Unit.INSTANCE;
	}

	private Unit onCardWarmUp() {
		mapPresenter.onWarmUpClick();
		return Unit.INSTANCE;
	}

	/**
	 * The dialog's selection comes back through onRateSelected, because this activity implements
	 * its listener interface.
	 */
	private Unit onCardChangeTariff() { // rate select dialog

		RateSelectDialogFragment
				.newInstance(false)
				.show(getSupportFragmentManager(), "RateSelectDialogFragmentTag");
		return Unit.INSTANCE;
	}

	/**
	 * Only the positive answer buys the package with the id the card passed in; No closes the
	 * dialog.
	 */
	private Unit onCardBuyTariff(String ratePackId) { // confirm tariff purchase
		DialogAndroidAlert dialogAlertAndroid = DialogAndroidAlert.Companion.getDialogAlertAndroid(getResources().getString(R.string.buy_tariff_message), getResources().getString(R.string.ok), getResources().getString(R.string.no), new DialogAndroidAlert.DelegateDialogAndroid() {
			@Override
			public void onSuccess() {
                mapPresenter.buyTicket(ratePackId);
			}

			@Override
			public void onCancel() {
			}
		});
		dialogAlertAndroid.show(getSupportFragmentManager(), "changeTariffDialog");
		return Unit.INSTANCE;
	}

	private Unit onCardFinishSetState() { // expand bottom sheet
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		return Unit.INSTANCE;
	}

	private void onFiltersButtonClick(View view) { // car filter
		CarFilterFragment.Companion.newInstance().show(getSupportFragmentManager(), "carFilter");
	}

	/**
	 * The presenter is told first. When the taxi app's package has a launch intent, an order
	 * intent with a custom action, URI and refOrgId extra is started; otherwise its store page
	 * opens.
	 */
	private void onTaxiButtonClick(View view) { // call taxi

		mapPresenter.onCallTaxiClick();

		Intent taxiIntent = null;
		String taxseePackage = "com.taxsee.taxsee";

		final String refOrgId = "REF_ORG_ID";
		final String launchAppUri = "maximzakaz://order";

		final String launchAppAction = "maximzakaz.action.ORDER";

		if (getPackageManager().getLaunchIntentForPackage(taxseePackage) != null) {
			taxiIntent = new Intent(launchAppAction, Uri.parse(launchAppUri));
			taxiIntent.putExtra("refOrgId", refOrgId);
		} else {
			taxiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + taxseePackage));
		}

		startActivity(taxiIntent);
	}

	/**
	 * Opens the app when it has a launch intent, and its store page when it is not installed.
	 */
	private void onAllCarsharingButtonClick(View view) { // open all-carsharing app or its store page

		String allCarsharingAppPackage = "ru.slobodchikov.allcarsharing";

		Intent allCarsharingIntent = getPackageManager().getLaunchIntentForPackage(allCarsharingAppPackage);
		if (allCarsharingIntent == null) {
			allCarsharingIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + allCarsharingAppPackage));
		}
		startActivity(allCarsharingIntent);
	}

	/**
	 * Runs once the widget is ready. Map listeners are wired first, then the delegate attaches the
	 * view, then mapReady fires, which runs the presenter attach subscribed in onStart.
	 */
	private Unit onMapReady() { // map ready callback

		setUpMap();

		KotlinUtils.log("MapActivity.onMapReady calling getMvpDelegate().onAttach()");

		getMvpDelegate().onAttach();

		mAnalyticAggregator.setCustomData("map_ready", true);

		mapReady.accept(Unit.INSTANCE);

		return Unit.INSTANCE;
	}

	/**
	 * Locks the drawer closed and removes every way of opening it: the toggle icon, the drawer
	 * menu button and, in headerless builds, the header. refreshUserData calls this when there is
	 * no user.
	 */
	@Override
	public void lockDrawer() {
		_DrawerLayout.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.syncState();

		if(drawerMenuButton != null)
		drawerMenuButton.setVisibility(View.GONE);

		if (getResources().getBoolean(R.bool.headerless))
			if (findViewById(R.id.headerDrawerLayout) != null)
				findViewById(R.id.headerDrawerLayout).setVisibility(View.GONE);
	}

	/**
	 * Reverses lockDrawer: the drawer can be swiped open again and its button, toggle icon and
	 * header return.
	 */
	@Override
	public void unlockDrawer() {
		_DrawerLayout.setDrawerLockMode(
				DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.syncState();

		if(drawerMenuButton != null)
		drawerMenuButton.setVisibility(View.VISIBLE);

		if (getResources().getBoolean(R.bool.headerless))
			if (findViewById(R.id.headerDrawerLayout) != null)
				findViewById(R.id.headerDrawerLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the package and launcher category to the given intent and asks which activities match.
	 * With a match it returns a new explicit MAIN intent for the first one with NEW_TASK set; with
	 * none it returns the given, now modified, intent.
	 */
	private Intent createYandexNavIntent(Intent yandexNaviIntentToCar, String packageName)
	{
		Intent result = yandexNaviIntentToCar;
		result.setPackage(packageName);
		result.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = getPackageManager();

		List<ResolveInfo> list = pm.queryIntentActivities(result, 0);
		if (!list.isEmpty()) {
			ActivityInfo info = list.get(0).activityInfo;

			Intent startIntent = new Intent(Intent.ACTION_MAIN);
			startIntent.setPackage(packageName);
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startIntent.setComponent(new ComponentName(info.packageName, info.name));
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			result = startIntent;
		}
		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if( mDrawerToggle != null )
			mDrawerToggle.syncState();
	}

	/**
	 * Saves the map and presenter state, then detaches the delegate, so presenter commands
	 * arriving after the state is saved are held back instead of reaching the views. onStart and
	 * onResume attach it again once the map is ready.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapViewWidget.onSaveInstanceState(outState);
		getMvpDelegate().onSaveInstanceState(outState);
		getMvpDelegate().onDetach();
	}

	@Override
	public void hideQrCodeButton() {
		View qrFab = findViewById(R.id.qr_fab2);
		if(qrFab != null)
			qrFab.setVisibility(View.GONE);
	}

	@Override
	public void showQrCodeButton() {
		View qrFab = findViewById(R.id.qr_fab2);
		if(qrFab != null)
			qrFab.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the QR reader by clicking the QR button, so the reader has a single entry point;
	 * nothing happens when the button is missing from the layout.
	 */
	@Override
	public void showQrReader() {
		View qrButton = findViewById(R.id.qr_fab2);
		if(qrButton != null)
			qrButton.callOnClick();
	}

	/**
	 * Rebuilds the licence plate widget for the branding's plate format. Both removeAll calls
	 * clear the container first, so repeated calls do not stack plates. Needs mBrandingInfo to be
	 * set.
	 */
	void setXmlLicencePlate() {
		LinearLayout licenceLayout = findViewById(R.id.licence_plate_formated);
		licenceLayout.removeAllViews();
		licenceLayout.removeAllViewsInLayout();

		LicencePlate licencePlate = null;

		// Matching ignores case. The cz and ge plates also get their flag image, and any other
		// format uses the empty plate.
		switch (mBrandingInfo.getI18n().getLicencePlateFormat().toLowerCase()) {
			case "by":
				licencePlate = new LicencePlateBy(this);
				break;
			case "cz":
				licencePlate = new LicencePlateCz(this);
				ImageView flag = licencePlate.findViewById(R.id.imageViewFlag);
				flag.setImageResource(R.drawable.flag_cz);
				break;
			case "kz":
				licencePlate = new LicencePlateKz(this);
				break;
			case "ru":
				licencePlate = new LicencePlateRus(this);
				break;
			case "ua":
				licencePlate = new LicencePlateUa(this);
				break;
			case "ge":
				licencePlate = new LicencePlateGe(this);
				ImageView flag2 = licencePlate.findViewById(R.id.imageViewFlag);
				flag2.setImageResource(R.drawable.ge);
				break;
			default:
				licencePlate = new LicencePlateEmpty(this);
				break;
		}

		licenceLayout.addView(licencePlate, 0);
		this._LicencePlateFragment = licencePlate;

		// The plate is recreated on every call, so the last selected car's number has to be set
		// again.
		if (currentCar != null) {
			this._LicencePlateFragment.setCarNumber(currentCar.getRegNumber());
		}

		if (getResources().getBoolean(R.bool.new_car_card)) {
			mapActivityKt.setUpImageCar();
		}
	}

	/**
	 * Attaching the delegate here restores the view when the map was already ready. Because
	 * mapReady replays its value, the subscription runs the presenter attach at once in that case,
	 * and otherwise on the first onMapReady.
	 */
	@Override
	protected void onStart() {
		KotlinUtils.log("MapActivity.onStart");

		super.onStart();
		mMapViewWidget.onStart();

		if (mMapViewWidget.isMapReady())
			getMvpDelegate().onAttach();

		Intent startIntent = getIntent();
		getStartDisposable().add(
				mapReady.subscribe(mapObject -> attachPresenterOnMapReady(startIntent, mapObject)));

		mapActivityKt.onStart();

		if(getResources().getBoolean(R.bool.use_square_functional_button) && functionalSquareButton != null) {

			// The square button's label follows the order state: Book asks to open and sign the
			// act, Inspect shows loading, Park and Drive offer to finish the rent, and any other
			// state offers to reserve.
			if( this.sessionRepository.getOrderState() != null )
			switch (this.sessionRepository.getOrderState()) {
				case Book:
					functionalSquareButton.setText(getResources().getString(R.string.open_and_sign_act));
					break;
				case Inspect:
					functionalSquareButton.setText(getResources().getString(R.string.loading));
                    break;
                case Park:
                case Drive:
					functionalSquareButton.setText(getResources().getString(R.string.finish_rent));
					break;
				default:
					functionalSquareButton.setText(getResources().getString(R.string.reserveTitle));
			}
		}
	}

	/**
	 * The preview-mode extra defaults to false when the intent lacks it.
	 */
	private void attachPresenterOnMapReady(Intent startIntent, Unit mapObject) throws Exception {
		KotlinUtils.log("MapActivity: calling mapPresenter.onAttach");
		mapPresenter.onAttach(startIntent.getBooleanExtra("preview-mode", false));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recreates the plate widget on each resume once branding is known.
		if (mBrandingInfo != null)
			this.setXmlLicencePlate();

		mMapViewWidget.onResume();

		if (mMapViewWidget.isMapReady())
			getMvpDelegate().onAttach();

		// Registered only while null; onStop unregisters it and resets it to null, so
		// registrations do not pile up across resumes.
		if (mNetworkConnectivityReceiver == null) {

			mNetworkConnectivityReceiver = new NetworkConnectivityReceiver();
			registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			Log.d("fleetapp", getClass().getSimpleName() + " NetworkConnectivityReceiver registered");
		}

		// The Bluetooth receiver is created once per start cycle and registered on each resume;
		// onStop unregisters it and sets it to null.
		if (mBluetoothStateReceiver == null) {
			mBluetoothStateReceiver = new BluetoothStateReceiver();
		}
		registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		Log.d("fleetapp", getClass().getSimpleName() + " BluetoothStateReceiver registered");
	}
















    /**
     * Builds the drawer's menu, header and footer. It assumes the fonts, drawerBackground and
     * _DrawerLayout were set by onCreate before the call.
     */
    private void initDrawerAndToolBar () {

        CarImageCache carImageCache = new CarImageCache(this);

        _TextToolBarTitle = findViewById(R.id.toolbar_title);

        if (!getResources().getBoolean(R.bool.use_default_theme_font)) {
            _TextToolBarTitle.setTypeface(fontRobotoMedium);
        } else {
            TextViewCompat.setTextAppearance(_TextToolBarTitle, R.style.ToolBarTextAppearance);
        }

        mNavigationView = findViewById (R.id.navigation_view);

        // Replaces the menu titles with translated ones from the menu resource before any case
        // changes below.
        TranslationsXmlProcessor
                .INSTANCE
                .processMenuXml(R.menu.main_drawer_menu, mNavigationView.getMenu());

        // The NavigationView's first child is its internal menu list, a RecyclerView, which is how
        // the custom divider decoration gets added.
        RecyclerView recyclerView = (NavigationMenuView) mNavigationView.getChildAt(0);
        SpaceDividerItemDecoration mItemDecoration = new SpaceDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.navigation_view_item_decoration));
        recyclerView.addItemDecoration(mItemDecoration);

        // capitalizeMenu wins over uppercaseMenu when both are set.
        if (getResources().getBoolean(R.bool.capitalizeMenu)) {
            KotlinUtilsKt.capitalize(mNavigationView.getMenu());

        } else if (getResources().getBoolean(R.bool.uppercaseMenu)) {
            KotlinUtilsKt.uppercase(mNavigationView);
        }

        if (getResources().getBoolean(R.bool.vezuha)) {
            MenuItem tv = mNavigationView.getMenu().findItem(R.id.nav_contacts);
            tv.setTitle(tv.getTitle().toString().toUpperCase());
        }

        if (getResources().getBoolean(R.bool.drivetime)) {
            mNavigationView.getMenu().findItem(R.id.nav_news).setVisible(true);
        }

        mNavigationView.setNavigationItemSelectedListener(this);

        MenuItem promoBrand = mNavigationView.getMenu().findItem(R.id.promo_brand);

        if (SettingsController.getInstance().isShowCustomMenu()) {
            promoBrand.setVisible(true);
            promoBrand.setTitle(SettingsController.getInstance().getName());

            // An icon path starting with a slash is treated as relative to the server:
            // /icons/a.png becomes the server URL followed by /icons/a.png. Any other value is
            // used as a complete URL.
            if (SettingsController.getInstance().getIconMenu().charAt(0) != '/') {

                carImageCache.setCustomMenuIconImage(SettingsController.getInstance().getIconMenu(),
                        bitmap -> onPromoBrandIconLoaded(promoBrand, bitmap));

            } else {
                carImageCache.setCustomMenuIconImage(Constants.getServerUrl() + SettingsController.getInstance().getIconMenu(),
                        bitmap -> onServerPromoBrandIconLoaded(promoBrand, bitmap));
            }
        } else {
            promoBrand.setVisible(false);
        }

        // The background image acts as a menu entry and is routed through CustomMenuModule with
        // its own view id.
        if (drawerBackground != null) {
            drawerBackground.setOnClickListener(view -> CustomMenuModule
                    .clickMenuItem(this,
                            R.id.bacground_menu_image));
        }

        View navHeader = findViewById(R.id.info_user);

        // The image is hidden unless is_show_bacground_image_menu is set, and Glide loads it only
        // while it is visible.
        if (!getResources().getBoolean(R.bool.is_show_bacground_image_menu)){
            drawerBackground.setVisibility(ImageView.GONE);
        }
        if (drawerBackground.getVisibility() == ImageView.VISIBLE) {
            Glide
                    .with(this)
                    .load(R.drawable.background)
                    .into(drawerBackground);
        }

        _TextUserName = navHeader.findViewById(R.id.textUserName);

        // Avatar, header and name all open the same presenter action.
        findViewById(R.id.avatar_image).setOnClickListener(view -> onAvatarClick(view));

        navHeader.setOnClickListener(view -> onNavHeaderClick(view));

        _TextUserName.setOnClickListener(view -> onUserNameClick(view));

        _TextBonuses = findViewById(R.id.textBonuses);

        if (!getResources().getBoolean(R.bool.boldTextBonuses)) {
            _TextBonuses.setTypeface(fontRobotoLight);
        }

        Activity activity = this;
        _TextBonuses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NextApp.goToPurchaseBonuses(activity);
            }
        });

        _TextRides = findViewById(R.id.textRides);
        _TextRun = findViewById(R.id.textRun);

        // Vouchers are shown only in builds with show_vouchers_menu.
        MenuItem mnuVoucher = mNavigationView.getMenu().findItem(R.id.nav_voucher);
        if (getResources().getBoolean(R.bool.show_vouchers_menu)) {
            mnuVoucher.setVisible(true);
        }
        else {
            mnuVoucher.setVisible(false);
        }

        // Both items start hidden; showTechMenu later hides logout again and decides on the promo
        // item.
        mNavigationView.getMenu().findItem(R.id.nav_tech_menu).setVisible(false);
        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);

        // Opening the drawer notifies the presenter, and under is_any_time the tariff labels are
        // refreshed, so they match the current account type.
        _DrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mapPresenter.onDrawerOpen();
                if(getResources().getBoolean(R.bool.is_any_time)) {
                    mapPresenter.displayTariffsLabel();
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        // The footer holds the promo link and the optional share buttons, which are looked up with
        // null checks.
        mNavigationViewFooter = findViewById(R.id.nav_footer_main);

        _TextPromoCode = mNavigationViewFooter.findViewById(R.id.textPromoText);

        _TextPromoCode.setOnClickListener(v -> onPromoCodeClick(v));

        ImageView vkImgBt = mNavigationViewFooter.findViewById(R.id.buttonVk);

        if (vkImgBt != null) {
            vkImgBt.setOnClickListener(v -> onVkShareClick(v));
        }

        ImageView facebookImgBt = mNavigationViewFooter.findViewById(R.id.buttonFacebook);
        if(facebookImgBt != null){
            facebookImgBt.setOnClickListener(v -> onFacebookShareClick(v));
        }

        // Shows a fixed version text only when showNavDrawerVersion is set.
        if(getResources().getBoolean(R.bool.showNavDrawerVersion)) {
            TextView versionLabel = findViewById(R.id.version_label);
            versionLabel.setText(getString(R.string.version_label, "22.5125"));
        }
    }

    private void onPromoBrandIconLoaded(MenuItem promoBrand, Bitmap bitmap) {
        promoBrand.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    private void onServerPromoBrandIconLoaded(MenuItem promoBrand, Bitmap bitmap) {
        promoBrand.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    private void onAvatarClick(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    private void onNavHeaderClick(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    private void onUserNameClick(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    // copies the promo link to the clipboard
    private void onPromoCodeClick(View v) {

        try {
            // The promo URL serves as both the clip label and the clip text. Any failure is only
            // printed, so the toast is skipped and the tap has no visible result.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String promoUrl = Constants.getPromoUrl(getResources());
            ClipData clip = ClipData.newPlainText(promoUrl, promoUrl);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(MapActivity.this, getString(R.string.promo_link_copied), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // shares the promo link on VK, logging in first if needed
    private void onVkShareClick(View v) {

        try {
            if (VKSdk.isLoggedIn()) {

                VkSharingService vkSharingService = new VkSharingService(this);
                vkSharingService.shareWithDialog(
                        Constants.getPromoUrl(getResources()),
                        getString(R.string.promo_post_text)
                );

            } else {

                // Asks for the wall scope. After login, onActivityResult hands the result to
                // VKSdk, whose callback performs the share.
                VKSdk.login(this, "wall");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any exception while sharing is printed and otherwise ignored.
     */
    private void onFacebookShareClick(View v) {
        try {
            FacebookSharingService.INSTANCE.share(this, Constants.getPromoUrl(getResources()));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setActionBarTitle (CharSequence title) {

        _TextToolBarTitle.setText(title);
    }

    /**
     * Called from onMapReady, once the widget can take listeners: the map click, the marker clicks
     * and the zone clicks.
     */
    private void setUpMap(){

        mapActivityKt.onMapReady();
        mMapViewWidget.setOnMapClickListener(coordinates -> onMapClick(coordinates));

        // setting up callbacks for map markers
        mMapViewWidget.setOnCarMarkerClickListener(new AbstractMapView.MarkerClickListener() {
            @Override
            public void onMarkerFuelStationClick(FuelStationData fuelStationData) {
                mapPresenter.onFuelStationMarkerClick(fuelStationData);
            }

            // A visible hideable car sheet means another car is still selected; it is cleared and
            // its route removed before the presenter handles the new marker.
            @Override
            public void onMarkerClick(CarData carData) {
                if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setHideable(true);
                    mapPresenter.onCarSelected(null, "onMarkerClick");
                    mMapViewWidget.removeWalkRoute();
                }

                mapPresenter.onCarMarkerClick(carData);
            }

            // Fuel station loading has finished, so both the loading dialog and the load indicator
            // go away.
            @Override
            public void onLoadingFuelStation() {
                showLoading(false);
                _IndicatorLoadData.setVisibility(View.INVISIBLE);
            }

        });
        mMapViewWidget.setOnZoneClickListener(zone -> onZoneClick(zone));
    }

    /**
     * The delegate detaches so no view commands arrive while stopped. The map component is
     * destroyed only when finishing, so a rotation keeps the same presenter.
     */
    @Override
    protected void onStop() {
        super.onStop();

        mMapViewWidget.onStop();
        getMvpDelegate().onDetach();

        if(isFinishing()) {
            Injector.getInstance().destroyMapComponent ();
        }

        // Unregistering the network receiver can throw IllegalArgumentException when it was not
        // registered; the error is logged and reported, and the Bluetooth receiver is still
        // handled.
        try {
            if (mNetworkConnectivityReceiver != null) {
                unregisterReceiver(mNetworkConnectivityReceiver);
                mNetworkConnectivityReceiver = null;
                Log.d("lanvavex", getClass().getSimpleName() + " NetworkConnectivityReceiver unregistered");
            }

        } catch (IllegalArgumentException e) {
            Log.e("lanvavex", getClass().getSimpleName() + " " + e.getMessage());
            mAnalyticAggregator.logException(e, "Error during unregisterReceiver(mNetworkConnectivityReceiver);");
        }

        if (mBluetoothStateReceiver != null) {
            unregisterReceiver(mBluetoothStateReceiver);
            mBluetoothStateReceiver = null;
            Log.d("lanvavex", getClass().getSimpleName() + " BluetoothStateReceiver unregistered");
        }
        mapActivityKt.onStop();
    }

    /**
     * The zoom is read before the map pauses, stored in the static _Zoom and given to the
     * presenter. If the camera cannot be read, the error is logged and the pause continues.
     */
    @Override
    protected void onPause() {
        try {
            _Zoom = mMapViewWidget.getCameraInfo().getZoom();
            mapPresenter.saveZoom(_Zoom);

        } catch (Exception e) {
            Log.e("lanvavex", "onPause, probably _GoogleMap == null");
        }
        super.onPause();
        mMapViewWidget.onPause();
    }

    /**
     * The map widget is always destroyed, but the presenter only when the activity is finishing,
     * so a configuration change keeps it. A NullPointerException during that destroy is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMapViewWidget != null)
            mMapViewWidget.onDestroy();
        if(isFinishing()) {
            try {
                getMvpDelegate().onDestroy();
            }
            catch (java.lang.NullPointerException e){

            }
            }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mMapViewWidget.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
            SpannableString mNewTitle = new SpannableString(mi.getTitle());
            mNewTitle.setSpan(font, 0, mi.getTitle().length(), 0);
            mi.setTitle(mNewTitle);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Any options item opens the drawer before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        _DrawerLayout.openDrawer(Gravity.LEFT);

        return super.onOptionsItemSelected (item);
    }

    /**
     * Both location permissions must be granted before the presenter continues with Bluetooth; any
     * denial shows a snackbar that leads to the location settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_BLUETOOTH_LOCATION_PERMISSION && grantResults.length == 2) {
            if (
                       grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    ) {
                mapPresenter.onBluetoothPermissionGranted();
            } else {
                CarBluetoothControlUtil.showLocationSettingsSnackbar(mMainViewContainer, this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // VKSdk gets the result first; when it returns true the result belonged to the VK login,
        // and the photo handling below is skipped.
        if (!VKSdk.onActivityResult(requestCode, resultCode, result, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                VkSharingService vkSharingService = new VkSharingService(MapActivity.this);
                vkSharingService.shareWithDialog(
                        Constants.getPromoUrl(getResources()),
                        getString(R.string.promo_post_text)
                );
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_IMAGE_CAPTURE) {

                    boolean isCamera;

                    // A result without data, or one whose action is the capture action, counts as
                    // a camera shot whose file is mOutputFileUri; any other result is a picked
                    // image whose URI is in the data.
                    if (result != null && result.getData() != null) {

                        String action = result.getAction();

                        isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);

                    } else {
                        isCamera = true;
                    }

                    Uri selectedImageUri;

                    if (isCamera) {
                        selectedImageUri = mOutputFileUri;
                    } else {
                        selectedImageUri = result.getData();
                    }

                    // The photo is added to the presenter's list, which the adapter shares, before
                    // the list is scrolled and the counter updated.
                    mapPresenter.mDamagePhotos.add(selectedImageUri);

                    if (mDamagePhotosRecyclerView != null) {

                        if (mapPresenter.mDamagePhotos == null) {
                            mDamagePhotosRecyclerView.scrollToPosition(0);
                        } else {
                            mDamagePhotosRecyclerView.scrollToPosition(mapPresenter.mDamagePhotos.size() - 1);
                        }
                    }

                    if (_nonPhoto != null ) {
                        _nonPhoto.setVisibility(View.GONE);
                    }

                    if (_ButtonTakePhoto != null) {
                        // The counter reads, for example, (2 из 3) after the second photo, showing
                        // the list size against a fixed 3.
                        _ButtonTakePhoto.setText(getString(R.string.take_photo_of_damages) + " (" + mapPresenter.mDamagePhotos.size() + " из 3)");
                    }

                    if (mDamagesPhotoRecyclerViewAdapter != null) {
                        mDamagesPhotoRecyclerViewAdapter.setDataSet(mapPresenter.mDamagePhotos);
                        mDamagesPhotoRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // After the PIN screen returns OK with an active order, an order already in Inspect opens
        // the inspection dialog with no photos, and the inspection timer restarts for any such
        // order.
        if (requestCode == Constants.REQUEST_CODE_PIN_ACTIVITY && resultCode == RESULT_OK && sessionRepository.getUserData().getOrder() != null ) {

            if (sessionRepository.getUserData().getOrder().getState() == OrderState.Inspect){
                initInspectCondition(new ArrayList<>());
            }

            mapActivityKt.startInspectionTimer();

        }
    }

    /**
     * Back first closes the car sheet when no rent runs, or else the fuel sheet, and consumes the
     * key. During a rent the car sheet is re-expanded, and the key then falls through to the home
     * screen below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            BottomSheetBehavior bottomSheetFuelStationBehavior;
            bottomSheetFuelStationBehavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
            if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN && !_IsRentCar) {
                _BottomSheet.scrollTo(0, 0);
                mapPresenter.onCarSelected(null, "onKeyDown");
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            } else if (bottomSheetFuelStationBehavior.isHideable() && bottomSheetFuelStationBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                _BottomSheetFuelStation.scrollTo(0, 0);
                _SelectedFuelStation = null;
                mMapButtonNavigation.setVisibility(View.GONE);
                mapPresenter.onFuelStationSelected(null);
                bottomSheetBehavior.setHideable(true);
                bottomSheetFuelStationBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            } else if (_IsRentCar) {
                bottomSheetBehavior.setHideable(false);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Any back press not consumed above sends the user to the home screen instead of
            // closing the activity.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }

        // This is needed to show options menu by pressing a menu button
        if ((keyCode == KeyEvent.KEYCODE_MENU) || super.onKeyDown(keyCode, event)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every drawer item goes through CustomMenuModule, which returns whether it handled the tap.
     */
    @Override
    public boolean onNavigationItemSelected (@NonNull MenuItem item) {
        int id = item.getItemId ();

        return CustomMenuModule.clickMenuItem(this, id);
    }

    public void showRulesMenuDialog () {
        CustomMenuModule
                .showRulesMenuDialog(this);
    }

    /**
     * The dialog view is inflated without a parent; MapActivityKt fills it in and shows it.
     */
    public void openContacts (){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.help_menu_dialog_view, null);

        mapActivityKt.setupHelpDialogView(dialogView);
    }

    /**
     * A help URL from branding comes first, anytime_kz builds open a fixed help page, and all
     * others show the contacts dialog. mBrandingInfo must be set before this runs.
     */
    public void showHelpMenuDialog () {

        if (mBrandingInfo.getLinks() != null) {
            ShowUrlService.showUrl(this, mBrandingInfo.getLinks().getHelpUrl());
        }
        else if(getResources().getBoolean(R.bool.anytime_kz)) {
            ShowUrlService.showUrl(this, "https://carsharing.example/help.html");
        }
        else {
            openContacts();
        }


    }










    /**
     * A tap on empty map closes the car sheet and clears the selected car. The route button is
     * also hidden unless an order exists.
     */
    private void onMapClick(Coordinates coordinates) {
        //Now we hide the sheets
        if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mapPresenter.onCarSelected(null, "setOnMapClickListener");
            mMapViewWidget.removeWalkRoute();
        }

        if(!sessionRepository.hasOrder())
            mMapButtonNavigation.setVisibility(View.GONE);
    }

    /**
     * Both sheets close on a zone tap, but during a rent the car sheet comes straight back, locked
     * and expanded. Zones with a bonus show a toast.
     */
    private void onZoneClick(Zone zone) {
        //Now we hide the sheets
        if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mapPresenter.onCarSelected(null, "setOnZoneClickListener");
            mMapViewWidget.removeWalkRoute();
        }

        BottomSheetBehavior tmpBottomSheetBehavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
        if (tmpBottomSheetBehavior.isHideable() && tmpBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            tmpBottomSheetBehavior.setHideable(true);
            tmpBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        if (_IsRentCar) {
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        if (zone.getHasBonus()) {
            Toast.makeText(this, getString(R.string.zone_type_rent_end_bonus), Toast.LENGTH_LONG).show();
        }
    }


    //#region Menu
    public void setPositiveStateUI(boolean state) {

        if (state) {
            mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.toolbarPositiveStateColorText));
            _ToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarPositiveStateColor));

            _TextToolBarTitle.setTextColor(ContextCompat.getColor(this, R.color.toolbarPositiveStateColorText));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
            }

        } else {
            mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.colorOnAccent));

            if (getResources().getBoolean(R.bool.is_custom_toolbar)) {
                _ToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.custom_toolbar_color));
            } else {
                _ToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
            _TextToolBarTitle.setTextColor(ContextCompat.getColor(this, R.color.colorOnAccent));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
            }
        }

        // Under is_any_time the toolbar is shown only when the account has a problem: missing
        // documents, no bank card, negative cash balance, blocked, or awaiting validation. A
        // balance of -10 shows it; an account with none of these hides it.
        if(getResources().getBoolean(R.bool.is_any_time)){
            UserData userData = sessionRepository.getUserData();

            if (userData != null) {
                if (userData.needUploadDocuments || !userData.hasBankCard ||
                        userData.getCashBalance() < 0 || userData.customerIsBlocked || !userData.isValidatedBySecurity)
                {
                    _ToolBar.setVisibility(View.VISIBLE);
                } else {
                    _ToolBar.setVisibility(View.GONE);
                }
            }
        }
    }

    //#endregion


    public void showRentButtons(boolean show) {
        if (show) {
            _ButtonBookTheCar.setVisibility(View.INVISIBLE);
            _LayoutRentButtons.setVisibility(View.VISIBLE);
            _ButtonBeepHorn.setVisibility(View.VISIBLE);
        } else {
            _ButtonBookTheCar.setVisibility(View.VISIBLE);
            _LayoutRentButtons.setVisibility(View.INVISIBLE);
            _ButtonBeepHorn.setVisibility(View.INVISIBLE);
        }
    }

    private void showIndicators(boolean show) {
        if (show) {
            mFuelIndicator.setVisibility(View.VISIBLE);
            _LayoutRates.setVisibility(View.VISIBLE);
            _LayoutUnderRate.setVisibility(View.VISIBLE);
        } else {
            mFuelIndicator.setVisibility(View.INVISIBLE);
            _LayoutRates.setVisibility(View.INVISIBLE);
            _LayoutUnderRate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches the sheets and title between an active rent and the booking state. In rent mode the
     * car sheet is locked and expanded, and the title shows ticket expiry, or the order state with
     * or without the total.
     */
    private void setupOrderState(boolean showInspection, UserData userData, BrandingInfo brandingInfo) {
        _IsRentCar = userData.orders.size() > 0;
        if (showInspection) {
            //Hide the fuel station sheet
            BottomSheetBehavior tmpBottomSheetBehavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
            tmpBottomSheetBehavior.setHideable(true);
            tmpBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mMapButtonNavigation.setVisibility(View.GONE);
            _ButtonBookTheCar.setVisibility(View.INVISIBLE);
            //Display the rent buttons
            showRentButtons(true);
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            //Change title of navigation panel
            if (userData.carTicket != null) {
                Date validUntilDate = new Date(userData.carTicket.getValidUntil().getTime());
                // Month name in the default locale, cut to at most its first three letters. A ticket
                // valid until 5 March 09:07 gives "<ticket_until>: 5 Mar 09:07". %02d pads hours and
                // minutes, so 9 becomes "09".
                String monthString = new SimpleDateFormat("MMMM").format(validUntilDate);
                monthString = monthString.substring(0, Math.min(monthString.length(), 3));
                setActionBarTitle(
                    getString(R.string.ticket_until) + ": " + validUntilDate.getDate() + " " + monthString + " "
                        + String.format("%02d", validUntilDate.getHours()) + ":" + String.format("%02d", validUntilDate.getMinutes()));
            } else if (getResources().getBoolean(R.bool.show_total_cost_in_card_view)) {
                if (carCardView == null)
                    return;
                carCardView.updateTotalCost(userData.getOrder().getTotalCost() + " " + brandingInfo.getCurrency(),
                                            userData.getOrder().getRate() + " " + brandingInfo.getCurrencyMin());
                setActionBarTitle(getString(R.string.state) + ": " + Utils
                    .getStringByName(this, "orderStateName" + userData.getOrder().getState(), ""));
            } else {
                setActionBarTitle(getString(R.string.order_total) + ": " + userData.getOrder().getTotalCost() + " "
                    + brandingInfo.getCurrency() + "    " + getString(R.string.state) + ": " + Utils
                    .getStringByName(this, "orderStateName" + userData.getOrder().getState(), ""));
            }
        } else { //Start rent state
            // The first failing check sets the title: documents, then blocked, then validation,
            // then bank card. A blocked user with no card sees only the blocked message, and each
            // failure turns the toolbar negative.
            if (userData != null) {
                //Update title
                if (userData.needUploadDocuments) {
                    setActionBarTitle(getString(R.string.pleaseUploadYourDocuments));
                    setPositiveStateUI(false);
                } else {
                    if (userData.customerIsBlocked) {
                        setActionBarTitle(getString(R.string.account_is_blocked));
                        setPositiveStateUI(false);
                    } else {
                        if(!userData.isValidatedBySecurity) {
                            setActionBarTitle(getString(R.string.account_awaits_validation));
                            setPositiveStateUI(false);
                        } else {
                            if (!userData.hasBankCard) {
                                setActionBarTitle(Html.fromHtml(getString(R.string.account_has_no_bank_card)));
                                setPositiveStateUI(false);
                            } else {
                                setActionBarTitle(getString(R.string.book_a_car));
                            }
                        }
                    }
                }
            }
            //Navigation button
            if (mapPresenter.getSelectedCar() == null) {
                mMapButtonNavigation.setVisibility(View.GONE);
            }
            //Set visible book button
            _LayoutRentButtons.setVisibility(View.INVISIBLE);
            _ButtonBookTheCar.setVisibility(View.VISIBLE);
            _IsRentCar = userData.orders.size() > 0;
            //Hide the car sheet
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * The old address is cleared first, so a previous car's address does not stay visible. A null
     * car or one at latitude -90 gets no lookup; otherwise the lookup runs on a new thread,
     * because Geocoder blocks.
     */
    private void geocodeAddressOfCar(final CarData newCar) {
        mCarInfoTextAddress.setText("");
        if (newCar == null || newCar.getLat() == -90)
            return;
        new Thread(() -> lookUpAddressOfCar(newCar)).start();
    }

    /**
     * Takes the first of at most one result. A missing house number becomes empty, and a missing
     * or unnamed street drops both parts. Number 12 on Main St gives 12 Main St, while a null
     * number gives a leading space before Main St.
     */
    private void lookUpAddressOfCar(CarData newCar) {
        try {
            Geocoder geocoder = new Geocoder(this);
            List<Address> list = geocoder.getFromLocation(newCar.getLat(), newCar.getLon(), 1);
            if (list.isEmpty())
                return;
            Address address = list.get(0);
            String subAddress = address.getSubThoroughfare();
            String subAddressName = address.getThoroughfare();
            if (address.getSubThoroughfare() == null)
                subAddress = "";
            //Without a street name the house number is dropped too
            if (address.getThoroughfare() == null || address.getThoroughfare().equals("Unnamed Road")) {
                subAddress = "";
                subAddressName = "";
            }
            String fullAddress = subAddress + " " + subAddressName;
            // The text view must be updated on the UI thread, so the result is posted there.
            runOnUiThread(() -> showCarAddress(fullAddress));

        } catch (Exception ex) {
            // Network failures from the geocoder are ignored silently; any other exception is
            // logged.
            if(!(ex instanceof IOException))
                KotlinUtils.logException(ex);
        }
    }

    private void showCarAddress(String fullAddress) {
        try {
            mCarInfoTextAddress.setText(fullAddress);
        } catch (Exception ex) {
            Log.e("lanvavex", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Preview mode: the user header is hidden and removed, the full menu is replaced with the
     * preview menu, and the footer content is hidden.
     */
    @Override
    public void disableNavigationMenu() {
        View infoUser = mNavigationView.findViewById(R.id.info_user);
        if(infoUser != null)
            infoUser.setVisibility(View.GONE);

        mNavigationView.getMenu().clear(); //clear old inflated items.
        mNavigationView.removeHeaderView(mNavigationView.getHeaderView(0));
        mNavigationView.inflateMenu(R.menu.preview_main_menu); //inflate new items
        mNavigationViewFooter.findViewById(R.id.footer_content).setVisibility(View.GONE);
    }

    /**
     * Stores the branding and rebuilds everything that depends on it: the card, the plate, the
     * licence agreement check, the social buttons and the menu items CustomMenuModule hides.
     */
    @Override
    public void setupBrandingInfo(BrandingInfo brandingInfo) {
        if(carCardView != null && brandingInfo != null)
            carCardView.setBrandingInfo(brandingInfo);
        this.mBrandingInfo = brandingInfo;
        KotlinUtils.log("MapActivity.setupBrandingInfo " + brandingInfo);
        setXmlLicencePlate();

        mNavigationView.getMenu().findItem(R.id.nav_help);
        mNavigationView.getMenu().findItem(R.id.nav_contacts);

        if(brandingInfo.getLicenceAgreementUrl() != null && !brandingInfo.getLicenceAgreementUrl().isEmpty()) {
            // The agreement dialog appears when the stored accepted URL differs from the
            // branding's URL; isOpenWebView keeps a second branding update from opening it twice.
            if(!mSharedPreferencesInstance.getString("use_agreement", "").equals(brandingInfo.getLicenceAgreementUrl())) {
                if (!isOpenWebView) {
                    isOpenWebView = true;
                    WebPageDialogFragment.show(brandingInfo.getLicenceAgreementUrl(),getSupportFragmentManager(), null, true, mSharedPreferencesInstance);
                }
            }
        }

        if(mBrandingInfo != null) {
            // With social links in the branding, each button is hidden when its link is empty or
            // the literal text null. Without them, each button falls back to its string resource
            // and hides when that is empty.
            if (mBrandingInfo.getSocialMedia() != null) {
                if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getVk())
                    || mBrandingInfo.getSocialMedia().getVk().equals("null")) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setVisibility(View.GONE);
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setOnClickListener(
                            v -> onVkClick(v));
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getFb())
                        || mBrandingInfo.getSocialMedia().getFb().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn)
                                .setOnClickListener(v -> onFacebookClick(v));
                    }
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getTelegram())
                        || mBrandingInfo.getSocialMedia().getTelegram().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn)
                                .setOnClickListener(v -> onTelegramClick(v));
                    }
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getInstagram())
                        || mBrandingInfo.getSocialMedia().getInstagram().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn)
                                .setOnClickListener(v -> onInstagramClick(v));
                    }
                }

            } else {
                if (!getString(R.string.url_vk).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn)
                            .setOnClickListener(v -> onDefaultVkClick(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_fb).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn)
                            .setOnClickListener(v -> onDefaultFacebookClick(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_telegram).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn)
                            .setOnClickListener(v -> onDefaultTelegramClick(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_instagram).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn)
                            .setOnClickListener(v -> onDefaultInstagramClick(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn).setVisibility(View.GONE);
                }
            }
        }

        CustomMenuModule.hideUnavailableItems(this, brandingInfo);
        mapActivityKt.setBrandingInfo(brandingInfo);
    }

    /**
     * Opens the branding's link, or the resource link when the branding's is empty.
     * setupBrandingInfo installs this only for a non-empty link, so the fallback covers a later
     * branding update.
     */
    private void onVkClick(View v) {
        if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getVk())) {
            if (!getString(R.string.url_vk).isEmpty())
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_vk)))
                );
        } else {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(mBrandingInfo.getSocialMedia().getVk()))
            );
        }
    }

    private void onFacebookClick(View v) {
        if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getFb())) {
            if (!getString(R.string.url_fb).isEmpty())
                startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.url_fb)))
                );
        } else {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mBrandingInfo.getSocialMedia().getFb()))
            );
        }
    }

    private void onTelegramClick(View v) {
        if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getTelegram())) {
            if (!getString(R.string.url_telegram).isEmpty())
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_telegram))));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mBrandingInfo.getSocialMedia().getTelegram())));
        }
    }

    private void onInstagramClick(View v) {
        if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getInstagram())) {
            if (!getString(R.string.url_instagram).isEmpty())
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_instagram))));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mBrandingInfo.getSocialMedia().getInstagram())));
        }
    }

    /**
     * Used when the branding has no social media block; only the VK handler checks its resource
     * again before starting.
     */
    private void onDefaultVkClick(View v) {
        if (!getString(R.string.url_vk).isEmpty())
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_vk)))
            );
    }

    private void onDefaultFacebookClick(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_fb)))
        );
    }

    private void onDefaultTelegramClick(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_telegram)))
        );
    }

    private void onDefaultInstagramClick(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_instagram)))
        );
    }

    /**
     * With a fuel station selected the back press is ignored. With no car selected it sends the
     * user home; with a car selected nothing happens. The superclass is not called, so this method
     * never finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (_SelectedFuelStation != null)
            return;
        //No fuel station and no car selected, then go to the home screen
        if (mapPresenter.getSelectedCar() == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Stores the inspection start in epoch seconds before the timer starts, so the timer counts
     * from now. Accepting the inspection dialog runs the inspection request.
     */
    @Override
    public void showRatePickDialog() {
        final long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        Preferences.INSTANCE.setTimerInspect(currentTime);

        mapActivityKt.startInspectionTimer();

        InspectCarFragment.show(getSupportFragmentManager(), () -> onInspectionAccepted(), sessionRepository);
    }

    private void onInspectionAccepted() {
        runRatePickInspection();
    }















    /**
     * Shows loading and logs the tap and send events before the request. Success resets the timer
     * start to the reply time and opens the condition dialog with the returned images; failure
     * shows the server message as a toast.
     */
    private void runRatePickInspection() {
        showLoading(true);
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_tap, "", 0);
        Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_sent, "", 0);
        mapPresenter.inspect(new CarBookingInteractor.InspectCallback() {
            @Override
            public void onSuccess(List<GalleryImage> images) {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_inspect_ok, "", 0);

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
     * Posted to the UI thread because callers include network callbacks. Any error while building
     * or showing the dialog is logged instead of crashing the screen.
     */
    public void initInspectCondition(final List<GalleryImage> images) {
        runOnUiThread(() -> {
            try {
                InspectConditionFragment inspectCondition = InspectConditionFragment.newInstance();

                inspectCondition.init(new InspectConditionFragment.InspectConditionHandler() {
                    @Override
                    public void OnAccept() {
                        // An abonement is accepted right away; the inspection timer stops in every
                        // case.
                        if (mapPresenter.isAbonement) {
                            mapPresenter.onAcceptCarClick();
                        }

                        stopTimer();

                        // A rate package already picked goes straight to onRateSelected, and the
                        // return skips restarting the timer.
                        if (mapPresenter.getmSelectedRatePackId() != null && !mapPresenter.getmSelectedRatePackId().isEmpty()) {
                            onRateSelected(mapPresenter.getmSelectedRatePackId());
                            return;
                        } else {
                            // is_any_time builds pass the empty or null package id on without a
                            // dialog; other builds open the rate dialog, and closing it reopens
                            // this inspection with the same images and restarts the timer.
                            if (getResources().getBoolean(R.bool.is_any_time)) {
                                onRateSelected(mapPresenter.getmSelectedRatePackId());
                            }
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

                        mapActivityKt.startInspectionTimer();
                    }

                    // The dialog is kept in a field, so onAfterStartRent can dismiss it later.
                    @Override
                    public void OnFail() {
                        FragmentManager fm = getSupportFragmentManager();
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

    /**
     * The rules link falls back to the server's refueling rules page when the branding has none.
     * Only the negative button finishes the rent with penalties; refuel just closes the dialog.
     */
    @Override
    public void showPenaltyDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_penalty_warning, null);
        Button serviceRulesButton = view.findViewById(R.id.service_rules);

        serviceRulesButton.setOnClickListener(view1 -> {
            String url = mBrandingInfo.getLinks().getRefuelingRulesUrl();
            url = TextUtils.isEmpty(url) ? Constants.getServerUrl() + "/docs/refueling-rules" : url;
            ShowUrlService.showUrl(MapActivity.this, url);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.penalty_dialog_title);

        builder.setNegativeButton(R.string.finish_rent_penalty_dialog_button, (dialogInterface, i) -> mapPresenter.onFinishRentWithPenalties());
        builder.setPositiveButton(R.string.refuel, null);

        builder.show();
    }

    /**
     * MapActivityKt builds the dialog; the codes passed here decide its message, button and check
     * box.
     */
    @Override
    public void showConfirmDialog(int confirmationMessage, int confirmButtonText, int notShowAgainCheckBoxMessage) {
        mapActivityKt.showConfirmDialog(confirmationMessage, confirmButtonText, notShowAgainCheckBoxMessage);
    }

    @Override
    public void showNetworkState(boolean networkAvailable) {

        View mConnectionWarnMessageLayout = findViewById(R.id.internet_lost_message);

        if (networkAvailable) {
            mConnectionWarnMessageLayout.setVisibility(View.GONE);
        } else {
            mConnectionWarnMessageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While loading, the refresh button is disabled, spinning and at half opacity; afterwards the
     * rotation is cancelled and cleared, and the button is enabled at full opacity.
     */
    @Override
    public void showMapLoading(boolean mIsLoading) {
        if (mIsLoading) {
            mapRefresh.setEnabled(false);

            Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh_button);
            mapRefresh.startAnimation(rotate);
            mapRefresh.setAlpha(0.5f);

        } else {
            mapRefresh.setEnabled(true);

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

    /**
     * Hides the fuel sheet, tells the presenter which car is selected, and fills either card with
     * this car. Listeners are set again each time, so they act on the current selection.
     */
    @Override
    public void selectCar(BrandingInfo brandingInfo, CarData carData, boolean fullZoom) {
        if (getResources().getBoolean(R.bool.is_any_time)) {
            mapPresenter.displayTariffsLabel();
        }

        if (_IsRentCar) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        BottomSheetBehavior behavior = BottomSheetBehavior.from(_BottomSheetFuelStation);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mapPresenter.onCarSelected(carData, "selectCar");
        final UserData userData = sessionRepository.getUserData();
        CarCardModel carCardModel;

        // The active order's car gets the order-based card, any other car the plain one
        if (userData != null
                && sessionRepository.getOrderState() != null
                && userData.getOrder() != null
                && userData.getOrder().getCar().getId().equals(carData.getId())
        ) {
            carCardModel = CarDataToCarModelMapper.Companion.map(userData.getOrder(), brandingInfo, userData.getOrder().getState(), userData.carTicket, userData);
        } else {
            carCardModel = CarDataToCarModelMapper.Companion.map(carData, brandingInfo, sessionRepository.getUserData());
        }
        carCardView.setState(carCardModel);
        carCardView.setSessionRepository(mapPresenter.sessionRepository);
        mMapViewWidget.removeWalkRoute();
        
        _ButtonBookTheCar.setOnClickListener(v -> {
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.ride_book_tap, "", 0);
            showConfirmDialog(CONFIRM_CODE_BOOK,0,0);
        });
        _ButtonOpenCloseCar.setOnClickListener(v -> mapPresenter.onOpenCloseCarClick());
        _ButtonBeepHorn.setOnClickListener(v -> mapPresenter.onBeepHornClick(getResources().getBoolean(R.bool.use_refueling)));

        String carModel = mapPresenter.getSelectedCar().getBrand() + " " + mapPresenter.getSelectedCar().getModel();

        String color = carData.getColor();

        // A color name is turned into a string resource name: White becomes colorname_white, and
        // when that resource exists its localized text replaces the car's color. An empty or null
        // color becomes empty. The change is made on carData itself.
        if (!carData.getColor().equals("null") && !carData.getColor().isEmpty()) {
            int intColor = Utils.getResId("colorname_" + color.trim().toLowerCase(), R.string.class);
            if (intColor > 0) {
                carData.setColor(getResources().getString(intColor));
            }
        } else {
            carData.setColor("");
        }

        // Type 2 shows AT and type 1 shows MT; any other value leaves the previous car's text in
        // place.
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
            // Tapping the car image zooms the map to the car at street level, except for a car at
            // latitude -90.
            if (carData.getLat() != -90F) {
                mMapViewWidget.focusPoint(
                        new Coordinates(carData.getLat(), carData.getLon()),
                        AbstractMapView.ZoomLevel.STREETS
                );
            }
        });

        updateCarFuelInfo(carData);

        // Stored before the plate is updated, so a later setXmlLicencePlate rebuild shows the same
        // number.
        currentCar = carData;

        if (_LicencePlateFragment != null) {
            _LicencePlateFragment.setCarNumber(carData.getRegNumber());

            if (carData.getRegNumber().isEmpty()) {
                _LicencePlateFragment.setVisibility(View.GONE);
            }
        }

        geocodeAddressOfCar(carData);

        // Uses the same destination rule as the floating route button, with its own copy of the
        // launcher lookup.
        _BottomSheet.findViewById(R.id.build_route_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                Intent chooser = Intent.createChooser(bottomIntent, getString(R.string.navigator_chooser_title));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavi, yandexMaps});
                startActivity(chooser);
            }

                private Intent createYandexNavIntent(Intent intent, String pkgName) {
                Intent yandexMapIntent = intent;
                yandexMapIntent.setPackage(pkgName);

                yandexMapIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(yandexMapIntent, 0);
                if (!apps.isEmpty()) {
                    ActivityInfo app = apps.get(0).activityInfo;

                    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
                    shortcutIntent.setPackage(pkgName);
                    shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shortcutIntent.setComponent(new ComponentName(app.packageName, app.name));
                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return shortcutIntent;
                }
                return yandexMapIntent;
            }
        });

        // With an order the sheet cannot be swiped away; without one it can.
        if (userData != null && userData.orders.size() > 0) {
            bottomSheetBehavior.setHideable(false);
        } else {
            bottomSheetBehavior.setHideable(true);
        }
        // A hidden sheet expands 200 ms later, posted on the main thread handler instead of
        // changed at once.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            handler.postDelayed(() -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED), 200);
        }

        mMapButtonNavigation.setVisibility(View.GONE);

        if (fullZoom) {
            AbstractMapView.ZoomLevel level = AbstractMapView.ZoomLevel.STREETS;
        } else {
            AbstractMapView.ZoomLevel level = AbstractMapView.ZoomLevel.CURRENT;
        }
        mapActivityKt.refreshToolbarTitle();
    }







    /**
     * Stores the station, hides the car sheet, fills the station texts and collapses the fuel
     * sheet into view. During a rent the route button is not hidden.
     */
    @Override
    public void selectFuelStation(FuelStationData fuelStation) {
        _SelectedFuelStation = fuelStation;
        if (_IsRentCar) {
            bottomSheetBehavior.setHideable(true);
            if (bottomSheetBehavior.isHideable()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } else {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mMapButtonNavigation.setVisibility(View.GONE);
        }
        mNameFuelStation.setText(fuelStation.name);
        mTypeFuelStation.setText(getString(R.string.fuel_station));
        mAddressFuelStation.setText(fuelStation.address);
        _BottomSheetFuelStation.findViewById(R.id.build_route_fuel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentMap;
                Intent intentYandexNavi;
                Intent intentYandexMaps;

                boolean isBookOrder = sessionRepository.getOrderState() == OrderState.Book;
                // The && binds before ||: the station is the target when no car is selected, or
                // when an order exists that is not a booking. With a car selected during Drive the
                // route goes to the station, which is the reverse of the other route buttons.
                if (mapPresenter.getSelectedCar() == null || !isBookOrder && sessionRepository.hasOrder()) {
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

                Intent chooser = Intent.createChooser(intentMap, getString(R.string.navigator_chooser_title));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentYandexNavi, intentYandexMaps});
                startActivity(chooser);
            }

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
                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return result;
            }
        });
        BottomSheetBehavior fuelStationSheetBehaviour = BottomSheetBehavior.from(_BottomSheetFuelStation);
        fuelStationSheetBehaviour.setHideable(true);
        fuelStationSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }








    @Override
    public void refreshUserData(UserData userData) {
        KotlinUtils.log("MapActivity.refreshUserData");
        // A null userData locks the drawer and leaves the rest as it is; non-null unlocks it.
        if (userData != null)
            unlockDrawer();
        else {
            lockDrawer();
            return;
        }

        _TextUserName.setText(userData.name);

        // Without is_show_otchestvo, a three-part name keeps its first and last parts: A B C is
        // shown as A C. Names with any other number of parts stay as they are.
        if (!getResources().getBoolean(R.bool.is_show_otchestvo)) {
            String name = userData.name;
            String[] NameArray = name.split(" ");
            if (NameArray.length == 3)
                _TextUserName.setText(NameArray[0] + " " + NameArray[2]);
        }

        // Either the bare balance is shown, or it is followed by the branding's currency symbol,
        // or by the bonuses symbol when branding is missing or has an empty symbol: 150 with a
        // symbol of $ gives 150 $.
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

        if (_TextRides != null && userData.ridesCount != null) {
            _TextRides.setText(String.valueOf(userData.ridesCount));
        }
        if (_TextRun != null && userData.totalRun != null) {
            _TextRun.setText(String.valueOf(userData.totalRun));
        }

        _TextPromoCode.setText(userData.promoCode);
    }

    /**
     * Pay now logs the tap and, when the aggregator exists, an ecommerce event before the
     * presenter pays the debt; the neutral button only closes the dialog.
     */
    @Override
    public void showNegativeBalanceWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.negative_balance_dialog_title);
        builder.setIcon(R.drawable.ic_credit_card);
        builder.setMessage(R.string.negative_balance_dialog_message);
        builder.setNeutralButton(R.string.next, null);
        builder.setPositiveButton(R.string.pay_now, (dialog, which) -> {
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


    /**
     * Sets buttons and indicators for the presenter's control state. PREVIEW and FREE show the
     * book button, while BOOK, INSPECT, DRIVE and PARK show the rent buttons with state labels.
     * With the mangoo flag the QR button is visible only in PREVIEW and FREE.
     */
    public void refreshControlsToOrderState(ControlState controlStateCode, UserData userData, boolean startInspection) {
        boolean is_vezuha = getResources().getBoolean(R.bool.vezuha);
        boolean is_mangoo = getResources().getBoolean(R.bool.mangoo);

        // Under is_any_time the card gets the user data only when an order with a car exists.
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

            case INSPECT:
                // The inspection dialog and timer start only when the caller asks; the buttons are
                // then set up as for BOOK.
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

            case DRIVE:
                showIndicators(true);
                showRentButtons(true);

                // In refueling builds the open/close button is hidden for cars with lock
                // parameters, and the horn button becomes refueling. Otherwise model types ES and
                // EP, matched in any case, hide the open/close button.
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

            // An unknown state is reported to analytics without being thrown, so the screen keeps
            // its previous controls.
            default:
                try {
                    throw new IllegalStateException("Unexpected ControlStateCode code: " + controlStateCode + "; Occurred in " + this.getClass().getSimpleName() + " refreshControlsToOrderState()");
                } catch (IllegalStateException e) {
                    mAnalyticAggregator.logException(e, null);
                }
        }
    }

    /**
     * With a car ticket and the subscription flag, the button turns half transparent and a tap
     * only shows a toast. Otherwise a tap asks for confirmation with code 4 in the Book state and
     * code 3 in any other state.
     */
    private void setupFinishRentButton(UserData userData) {
        if (userData != null && userData.carTicket != null && getResources().getBoolean(R.bool.disable_rent_complete_button_during_subscription)) {
            _ButtonFinishRent.setAlpha(0.5f);
            _ButtonFinishRent.setOnClickListener(button -> Toast.makeText(this, getString(R.string.finish_rent_on_subscription_message), Toast.LENGTH_SHORT).show());
        } else {
            _ButtonFinishRent.setAlpha(1.0f);
            _ButtonFinishRent.setOnClickListener(button -> {
                if (userData.getOrder().getState() == OrderState.Book)
                    showConfirmDialog(4, 0, 0);
                else
                    showConfirmDialog(3, 0, 0);
            });
        }
    }

    /**
     * The list goes into the helper's relay first, since showCarsWithFilters draws from that
     * relay's latest value. The filter button is hidden when exactly one car is shown, if filters
     * are allowed at all.
     */
    @Override
    public void refreshCars(List<CarData> cars) {
        mapActivityKt.getCarDatasRelay().accept(cars);

        if (cars.size() != 1) {
            if (mapPresenter.isAllowShowingFiltersButton()) {
                findViewById(R.id.button_filters).setVisibility(View.VISIBLE);
            }
        } else if (mapPresenter.isAllowShowingFiltersButton()) {
            findViewById(R.id.button_filters).setVisibility(View.GONE);
        }

        sortCarsForFilters(cars);
    }

    /**
     * Groups cars by brand, model and partner with quotes and spaces removed: brand Mk, model X 2
     * and partner "P" give the key MkX2P. The first car of a group carries its count, and a group
     * seen before keeps its checked state.
     */
    public void sortCarsForFilters(List<CarData> cars) {
        Map<String, CarData> carsList = new HashMap<>();

        for (CarData carData : cars) {
            String key = (carData.getBrand() + " " + carData.getModel() + " " + carData.getPartnerName()).replace("\"", "").replace(" ", "");

            CarData item = carsList.get(key);
            if (item != null) {
                // A further car of an existing group only raises the first car's count, so each
                // group is drawn and counted through that first entry.
                item.setCount(item.getCount() + 1);
            } else {
                carData.setCount(1);
                item = carDataList.get(key);
                // The key is removed before it is added back, so _CarsFilter holds each key once.
                // A group seen before returns only if it was checked; a new group is added.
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

        // The new map replaces the old one, so groups that no longer have cars disappear from the
        // filter.
        carDataList.clear();
        carDataList = carsList;

        carFilterUpdates.accept(Unit.INSTANCE);
        showCarsWithFilters(_CarsFilter);
    }

    /**
     * The click toggles between drawing the stations captured at this call and clearing them; a
     * later refresh installs a new listener with the new list.
     */
    @Override
    public void refreshFuelStation(List<FuelStationData> stations) {
        _ButtonFuelstation.setVisibility(View.VISIBLE);
        _ButtonFuelstation.setEnabled(true);
        _ButtonFuelstation.setAlpha(0.7f);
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

    /**
     * Hides the button and removes its listener, so the stations given to an earlier refresh can
     * no longer be drawn.
     */
    @Override
    public void disableFuelStationsButton() {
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















    /**
     * Transition to personal account
     *
     * @param url to open
     */
    @Override
    public void showPersonalAccountPage(String url) {
        if (getResources().getBoolean(R.bool.anytime_kz)){
            Intent intent = new Intent(this, PersonalDataActivityLK.class);
            if (sessionRepository.getUserData().accessLevel.contains("Operator")){
                intent.putExtra("type", 1);
            }
            else{
                intent.putExtra("type", 0);
            }
            intent.putExtra("is_active_order", sessionRepository.getUserData().carTicket == null ? false : true);
            intent.putExtra("bonus",bonus);
            startActivity(intent);
        }
        else if(getResources().getBoolean(R.bool.new_lk)){
            Intent intent = new Intent(this, PersonalDataActivityLK.class);
            if (sessionRepository.getUserData().accessLevel.contains("Operator")){
                intent.putExtra("type", 1);
            }
            else{
                intent.putExtra("type", 0);
            }
            intent.putExtra("is_active_order", sessionRepository.getUserData().carTicket == null ? false : true);
            intent.putExtra("bonus",bonus);
            startActivity(intent);
        }
        else{
            Intent intent = new Intent(this, PersonalDataActivityLK.class);
            if (sessionRepository.getUserData().accessLevel.contains("Operator")){
                intent.putExtra("type", 1);
            }
            else{
                intent.putExtra("type", 0);
            }
            intent.putExtra("is_active_order", sessionRepository.getUserData().carTicket == null ? false : true);
            intent.putExtra("bonus",bonus);
            startActivity(intent);
        }
    }

    /**
     * Override OnRateRedraw to receive rate text and show it
     *
     * @param brandingInfo  current branding info
     * @param selectedCar car data to get rate information from
     */
    @Override
    public void redrawRateData(BrandingInfo brandingInfo, CarData selectedCar) {
        UserData userData = sessionRepository.getUserData();
        if (userData != null) {
            CarTicketData carTicketData = userData.carTicket;
            if (carTicketData != null) {
                TimeSpanStruct timeSpanStruct = carTicketData.getValidFor();
                int days = timeSpanStruct.getDays();
                int hours = timeSpanStruct.getHours();
                int min = timeSpanStruct.getMinutes();
                int sec = timeSpanStruct.getSeconds();

                if (days > 0) {
                    _TextRate.setText(String.valueOf(days));
                    _TextRateMeasure.setText(getString(R.string.days) + " " + hours + " " + getString(R.string.h) + " " + getString(R.string.remaining));
                } else if (hours > 0) {
                    _TextRate.setText(String.valueOf(hours));
                    _TextRateMeasure.setText(getString(R.string.h) + " " + min + " " + getString(R.string.min) + " " + getString(R.string.remaining));
                } else if (min > 0) {
                    _TextRate.setText(String.valueOf(min));
                    _TextRateMeasure.setText(getString(R.string.min) + " " + sec + " " + getString(R.string.sec) + " " + getString(R.string.remaining));
                } else {
                    _TextRate.setText(String.valueOf(sec));
                    _TextRateMeasure.setText(getString(R.string.sec) + " " + getString(R.string.remaining));
                }

                _TextRateComment.setText(getString(R.string.car_ticket));
                return;
            }
        }

        // If order is already assigned
        if (userData != null && userData.getOrder() != null) {
            try {
                // The rate may use a comma as the decimal mark, so it is changed to a dot before
                // parsing: 12,00 parses to 12.0.
                float rateValue = Float.parseFloat(userData.getOrder().getRate().replace(",", "."));  // review rate value format
                // A whole rate is shown without decimals, so 12,00 is shown as 12; a rate like
                // 12,5 uses the currency_format resource instead.
                boolean rateRound = ((rateValue % 1) == 0); // check that rate decimal part 00
                if (rateRound) {
                    // clear decimal part
                    _TextRate.setText(String.format(Locale.getDefault(), "%d", Math.round(rateValue)));
                } else {
                    // show decimal part
                    String currencyFormat = getString(R.string.currency_format);
                    _TextRate.setText(String.format(Locale.getDefault(), currencyFormat, rateValue));
                }
                _TextRateComment.setText(getString(R.string.current_rate));
            } catch (Exception e) {
                Log.e("lanvavex", e.toString());
                if (userData.getOrder().getRate().isEmpty()) {
                    _TextRate.setText("");
                    _TextRateComment.setText(getString(R.string.current_rate));
                } else {
                    _TextRate.setText(userData.getOrder().getRate());
                    _TextRateComment.setText(getString(R.string.current_rate));
                }
            }
        }
        // Selecting the car rate
        else if (!selectedCar.getId().isEmpty()) {
            // Without an order the rate for the selected car comes from the rate fetcher, and only
            // for a signed-in user.
            if (userData != null) {
                _CarPerMinuteRateFetcher.setRatesText(selectedCar.getId(), _TextRate, _TextRateComment, userData, brandingInfo);
            }
        } else {
            // An empty car id is reported with the user data as JSON to help trace where it came
            // from; the rate texts are left unchanged.
            try {
                throw new IllegalArgumentException("CarData.id is empty!");
            } catch (Exception e) {
                Gson gson = new Gson();
                String userDataJson = gson.toJson(userData);
                mAnalyticAggregator.logException(e, "UserData: " + userDataJson);
            }
        }

        _TextRateMeasure.setText(brandingInfo.getCurrencyMin());
    }

    /**
     * Show overrun when it's started
     *
     * @param orderData order data to get overrun text
     */
    @Override
    public void showOverrun(OrderData orderData, BrandingInfo brandingInfo) {
        _LayoutUnderRate.setVisibility(View.INVISIBLE);
        mOverrunText.setVisibility(View.VISIBLE);

        String overrunText = orderData.getOverrunCost();
        mOverrunText.setText(getString(R.string.overrun_text, overrunText, brandingInfo.getI18n().getCurrencySymbol()));
    }

    /**
     * Restores the info under the rate and hides the overrun line, resetting its text to a zero
     * cost.
     */
    @Override
    public void hideOverrun(BrandingInfo brandingInfo) {
        _LayoutUnderRate.setVisibility(View.VISIBLE);
        mOverrunText.setVisibility(View.INVISIBLE);
        mOverrunText.setText(getString(R.string.overrun_text, "0", brandingInfo.getCurrency()));
    }

    /**
     * The title returns to the order total and state only when a timer was running. Builds with
     * the timer inside the sheet show the card's total cost again.
     */
    @Override
    public void hideFreeBookTimer(OrderData orderData) {
        Log.d("lanvavex", this.toString() + "Free book timer finished");
        if (mFreeBookCountDownTimer != null) {
            mFreeBookCountDownTimer.cancel();
            mFreeBookCountDownTimer = null;
            setActionBarTitle(getString(R.string.order_total) + ": " + orderData.getTotalCost() + " " + mBrandingInfo.getCurrency() + "    " + getString(R.string.state) + ": " + Utils.getStringByName(this, "orderStateName" + orderData.getState(), ""));
        }
        if (carCardView != null && getResources().getBoolean(R.bool.use_timer_inside_sheet))
            carCardView.showTotalCost(true);
    }

    /**
     * The remaining seconds depend on the state: during inspection the free inspection seconds
     * minus the time spent in the state, otherwise the free booking seconds minus that time, or
     * the branding default when the order has none. 900 free seconds after 300 spent leave 600.
     */
    @Override
    public void showFreeBookTimer(OrderData orderData) {
        long countDown;
        if (orderData.getState().name().equals("inspect") || orderData.getState().name().equals("Inspect")) {
            countDown = orderData.getFreeInspectSeconds() - orderData.getStateDuration();
            isInspect = true;
        } else {
            isInspect = false;
            if (orderData.getFreeBookSeconds() != null)
                countDown = orderData.getFreeBookSeconds() - orderData.getStateDuration();
            else
                countDown = mBrandingInfo.getSettings().getFreeBookSeconds();
        }
        final String[] actionBarTimeText = {""};

        // With the timer inside the sheet any running timer is replaced by a new one that ticks
        // each second, and the card shows it instead of the total cost except during inspection.
        if (getResources().getBoolean(R.bool.use_timer_inside_sheet)) {
            if (mFreeBookCountDownTimer != null) {
                mFreeBookCountDownTimer.cancel();
                mFreeBookCountDownTimer = null;
            }
            mFreeBookCountDownTimer = new CountDownTimer(countDown * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("lanvavex", this.toString() + "Free book timer tick: " + millisUntilFinished);

                    long timerVal = (millisUntilFinished / 1000);

                    if (isInspect == false) {
                        carCardView.updateTimer(timerVal);
                    }

                }

                public void onFinish() {
                    if (mFreeBookCountDownTimer != null) {
                        mFreeBookCountDownTimer.cancel();
                        mFreeBookCountDownTimer = null;
                    }
                }
            };
            if (carCardView != null)
                carCardView.showTotalCost(false);
            mFreeBookCountDownTimer.start();
            setActionBarTitle(getString(R.string.state) + ": " + Utils.getStringByName(this, "orderStateName" + orderData.getState(), ""));
        } else {
            // Above two minutes the title shows whole minutes without a timer: 600 seconds show 10
            // min. Below that a per-second countdown starts, only if none runs, and hides itself
            // when it ends.
            if (countDown > 120) {
                actionBarTimeText[0] = (countDown / 60) + " " + getString(R.string.min);
                if (isInspect == false) {
                    setActionBarTitle(getString(R.string.to_free_book_end) + ": " + actionBarTimeText[0]);
                }
            } else if (countDown < 120 & countDown > 0) {
                // start countdown timer for the remaining seconds
                if (mFreeBookCountDownTimer == null) {
                    Log.d("lanvavex", "Start 60 sec free book countdown");
                    mFreeBookCountDownTimer = new CountDownTimer(countDown * 1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            Log.d("lanvavex", this.toString() + "Free book timer tick: " + millisUntilFinished);
                            long timerVal = millisUntilFinished / 1000;

                            actionBarTimeText[0] = (timerVal) + " " + getString(R.string.sec);
                            if (isInspect == false) {
                                setActionBarTitle(getString(R.string.to_free_book_end) + ": " + actionBarTimeText[0]);
                            }
                        }

                        public void onFinish() {
                            hideFreeBookTimer(orderData);
                        }
                    }.start();
                }
            } else {
                hideFreeBookTimer(orderData);
            }
        }
    }

    /**
     * Also tells the presenter which car is selected, so the presenter and the fuel indicator show
     * the same car.
     */
    @Override
    public void updateCarFuelInfo(CarData vCar) {
        mapPresenter.onCarSelected(vCar, "updateCarFuelInfo");
        mFuelIndicator.setCarData(vCar);
    }


    /**
     * The car list is refreshed first. The card is cleared when no order is left; otherwise it
     * shows the car of the first remaining order. Then the completion screen opens.
     */
    @Override
    public void showOrderCompleteScreen(RentReport reportModel) {
        mapPresenter.refreshCars();

        if (carCardView != null) {
            // clear the car card if there is no order left
            if (sessionRepository.getUserData().orders.size() == 0) {
                carCardView.clearView();
            } else {
                selectCar(mBrandingInfo, sessionRepository.getUserData().orders.get(0).getCar());
            }
        }
        startActivity(OrderCompleteActivity.Companion.newIntent(reportModel));
    }

    /**
     * Shows passed error from server if it exists or a standard message
     *
     * @param message error from server or null
     */
    @Override
    public void showAlert(String message) {
        // A null message falls back to the generic try again text.
        Toast.makeText(MapActivity.this, message == null ? getString(R.string.please_try_again_later) : message, Toast.LENGTH_LONG).show();
    }

    /**
     * Turns the presenter's alert codes 0 to 12 into toast texts; codes 9 and 10 also log the debt
     * payment result.
     */
    @Override
    public void showAlert(int alertCode, int exceptionCode) {
        String text;
        switch (alertCode) {
            // rent finish fail
            case 0:
                text = getString(R.string.rent_finish_failed) + " " + getString(R.string.please_try_again_later);
                break;
            // booking failed
            case 1:
                text = getString(R.string.booking_failed) + " " + getString(R.string.please_try_again_later);
                break;
            // show alert representing server booking error
            case 2:
                text = getString(R.string.booking_failed);
                break;
            // error occured
            case 3:
                text = getString(R.string.please_try_again_later);
                break;
            // start rent failed
            case 4:
                text = getString(R.string.start_rent_failed) + " " + getString(R.string.please_try_again_later);
                break;
            // park ok
            case 5:
                text = getString(R.string.park_ok);
                break;
            // park failed
            case 6:
                text = getString(R.string.park_failed) + " " + getString(R.string.please_try_again_later);
                break;
            // horn failed
            case 7:
                text = getString(R.string.horn_failed) + " " + getString(R.string.please_try_again_later);
                break;
            // horn ok
            case 8:
                text = getString(R.string.horn_ok);
                break;
            // pay debt ok
            case 9:
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.bankcards_debt_ok, "", 0);
                text = getString(R.string.pay_debt_success_message);
                break;
            // pay debt failed
            case 10:
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.bankcards_debt_error, "", 0);
                text = getString(R.string.pay_debt_fail_message);
                break;
            // engine start ok
            case 11:
                text = getString(R.string.engine_started_successful);
                break;
            // engine start fail
            case 12:
                text = getString(R.string.failed_start_engine);
                break;
            // An unknown code still shows the generic text and is reported to analytics without
            // being thrown.
            default:
                text = getString(R.string.please_try_again_later);
                try {
                    throw new IllegalStateException("Unexpected AlertCode - " + alertCode +
                            "; Occurred in " + getClass().getSimpleName() + " showAlert()");
                } catch (IllegalStateException e) {
                    mAnalyticAggregator.logException(e, null);
                }
        }
        Toast.makeText(MapActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Confirming opens the card attachment screen with the given payment URI; cancel closes the
     * dialog.
     */
    @Override
    public void showNoCardsAlert(String alertText, String paymentUri) {
        DialogAndroidAlert.Companion.getDialogAlertAndroid(
                        alertText,
                        getString(R.string.attach_card_dialog_positive_button_label),
                        getString(android.R.string.cancel),
                        new DialogAndroidAlert.DelegateDialogAndroid() {
                            @Override
                            public void onSuccess() {
                                MapActivity.this.showAttachCardScreen(paymentUri);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                )
                .show(getSupportFragmentManager(), "showNoCardsAlert");
    }

    /**
     * The first-ride analytics are sent once per install, stored under first_rent, and only when a
     * car is given; each tracker fires only when its key resource is not empty.
     */
    @Override
    public void showCheckDocumentsDialog(CarData currentCar, String documentsUrl, String telegramSupportUser) {
        if ((currentCar != null) && (!mSharedPreferencesInstance.getBoolean("first_rent", false))) {
            if (!getString(R.string.yandex_metrics_key).isEmpty()) YandexMetrica.reportEvent("ride.firsttime");
            if (!getString(R.string.facebook_app_id).isEmpty()) AppEventsLogger.newLogger(this).logEvent("ride.firsttime");
            mSharedPreferencesInstance.edit().putBoolean("first_rent", true).apply();
        }

        String inspectDocumentsUrl = getResources().getString(R.string.inspect_check_documents_url);
        // A configured documents URL is shown instead of the dialog.
        if (!TextUtils.isEmpty(inspectDocumentsUrl)) {
            ShowUrlService.showUrl(this, inspectDocumentsUrl);
            return;
        }

        // noinspection all
        View checkDocumentsView = getLayoutInflater().inflate(R.layout.check_documents_dialog_layout, null);
        // Custom documents builds replace the message with built-in HTML text and hide the image
        // and the contact button.
        if (getResources().getBoolean(R.bool.is_custom_documents)) {
            TextView textDocuments = checkDocumentsView.findViewById(R.id.message_documents);
            textDocuments.setText(Html.fromHtml("" + "<div style=\"line-height:18px;text-align:left;\" data-customstyle=\"yes\"><strong><span " + "data-redactor-tag=\"span\" style=\"font-size: 34px;\">Что проверяем?</span><br></strong><strong><br></strong>" + "<span style=\"font-size: 16px;\"><strong>В бардачке:</strong><br> 1) Документы (страховка, " + "техпаспорт, талон ТО)<br> 2) Топливная карта<br> <strong>В багажнике:</strong><br> " + "1) Детское кресло-бустер<br> 2) Запаска<br> 3) Сумка автомобилиста и<br> 4) Щетка+омывающая " + "жидкость (в зимний период)<br><br> Если чего-либо не хватает, пожалуйста, сообщите нам:<br> <strong><a " + "href=\"tel: +10005550100\" style=\"\" data-redactor-tag=\"a\">+10005550100</a></strong><br> <a href=\"mailto:support@carshare" + ".example\" style=\"\">support@carshare.example</a></span><br></div>"));
            checkDocumentsView.findViewById(R.id.documents_image).setVisibility(View.GONE);
            checkDocumentsView.findViewById(R.id.contact_us_button).setVisibility(View.GONE);
            checkDocumentsView.findViewById(R.id.ok_button).setBackgroundResource(R.color.colorPrimary);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.check_documents_dialog_title);
        builder.setView(checkDocumentsView);
        final AlertDialog dialog = builder.create();

        // Contact us either opens an email draft directly, or opens a chooser with dialing as the
        // main choice and every matching email and Telegram activity as extra entries.
        checkDocumentsView.findViewById(R.id.contact_us_button).setOnClickListener(view -> {
            final PackageManager pm = getPackageManager();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mBrandingInfo.getCompany().getEmail(), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, (currentCar != null) ? String.format(getString(R.string.no_documents_email_subject), currentCar.getBrand() + " " + currentCar.getModel() + " " + currentCar.getRegNumber()) : String.format(getString(R.string.no_documents_email_subject), getString(R.string.enter_car_number_hint)));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.no_documents_email_text));
            if (getResources().getBoolean(R.bool.onlyEmailDocuments)) {
                startActivity(emailIntent);
            } else {
                final String defaultPhoneNumber = getString(R.string.supportPhoneNumber);
                // The phone number comes from the branding's company, or from the support number
                // resource when no branding is set.
                String phoneNumber = "tel:" + (mBrandingInfo != null ? mBrandingInfo.getCompany().getPhoneNumber() : defaultPhoneNumber);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phoneNumber));

                List<Intent> intents = new ArrayList<>();
                List<ResolveInfo> emailIntents = pm.queryIntentActivities(emailIntent, 0);
                for (ResolveInfo resolveInfo : emailIntents) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent intent = new Intent(emailIntent);
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setPackage(packageName);
                    intents.add(intent);
                }

                // The Telegram support user is added to a t.me link, and each app that can open it
                // becomes a chooser entry.
                Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + telegramSupportUser));
                List<ResolveInfo> telegramIntents = pm.queryIntentActivities(telegramIntent, 0);
                for (ResolveInfo resolveInfo : telegramIntents) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent intent = new Intent(telegramIntent);
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setPackage(packageName);
                    intents.add(intent);
                }
                Intent chooser = Intent.createChooser(callIntent, getString(R.string.contact_us));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                startActivity(chooser);
            }
        });

        // The dialog cannot be cancelled by back or an outside tap, so OK is the only way to close
        // it.
        checkDocumentsView.findViewById(R.id.ok_button).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(MapActivity.this, message == null ? getString(R.string.please_try_again_later) : message, Toast.LENGTH_LONG).show();
    }













    /**
     * Builds with show_loading_button also update the square button; both kinds of builds show the
     * dialog.
     */
    @Override
    public void showLoading(boolean isProgressVisible) {
        if (getResources().getBoolean(R.bool.show_loading_button)) {
            showLoadingButton(isProgressVisible);
            showLoadingDialog(isProgressVisible);
        } else {
            showLoadingDialog(isProgressVisible);
        }
    }

    /**
     * The dialog is created once and not shown twice. With showPromoWhileProcessingOperation the
     * message is the promo invitation in bold at 1.1 times the size, under a processing title.
     */
    @Override
    public void showLoadingDialog(boolean isProgressVisible) {
        if (isProgressVisible) {
            Log.i("lanvavex", "Show loading");
            if (mLoadingDialog == null) {
                mLoadingDialog = new RoundedProgressDialog(this);
            }
            if (!mLoadingDialog.isShowing()) {
                if (getResources().getBoolean(R.bool.showPromoWhileProcessingOperation)) {
                    mLoadingDialog.setTitle(getString(R.string.processing_request));
                    Spannable spannable = new SpannableString(getString(R.string.invite_friend_by_promo));
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(1.1f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mLoadingDialog.setMessage(spannable);
                } else {
                    mLoadingDialog.setMessage(getString(R.string.processing_request));
                }
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        } else {
            Log.i("lanvavex", "Hide loading");
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * The square button's listener is removed while loading, so repeated taps cannot start the
     * action again; with a known order state its label becomes a placeholder.
     */
    private void showLoadingButton(boolean isProgressVisible) {
        if (functionalSquareButton != null) {
            functionalSquareButton.setOnClickListener(null);
        }

        if (isProgressVisible && sessionRepository.getOrderState() != null) {
            final String orderState = sessionRepository.getOrderState().name();
            if (functionalSquareButton != null) {

                switch (orderState) {
                    default:
                        functionalSquareButton.setText("...");
                        break;
                    case "":
                        functionalSquareButton.setText(getResources().getString(R.string.reserving));
                        break;
                }

            }
        }
    }

    /**
     * The promo item is hidden first and shown again only when the flag allows it and the bonuses
     * are worth offering. In percent mode a nonzero percent or signup bonus qualifies; otherwise a
     * nonzero friends or signup bonus does. Percent mode with 0 percent and a signup bonus of 100
     * shows it.
     */
    @Override
    public void showTechMenu(boolean isAdmin) {
        MenuItem navPromo = mNavigationView.getMenu().findItem(R.id.nav_promo);
        if (navPromo != null) {
            navPromo.setVisible(false);
        }

        if (navPromo != null) {
            boolean isShowPromo = getResources().getBoolean(R.bool.is_show_promo);
            if (isShowPromo && mBrandingInfo != null) {
                isShowPromo = (mBrandingInfo.getBonuses().getUsePercentsForFriendsBonus()
                        && (mBrandingInfo.getBonuses().getPercentForFriendsBonus() != 0 || mBrandingInfo.getBonuses().getSignupBonus() != 0))
                        || (!mBrandingInfo.getBonuses().getUsePercentsForFriendsBonus()
                        && (mBrandingInfo.getBonuses().getFriendsBonus() != 0 || mBrandingInfo.getBonuses().getSignupBonus() != 0));
            }

            navPromo.setVisible(isShowPromo);
        }


        // Logout stays hidden whatever the presenter passes.
        MenuItem navLogout = mNavigationView.getMenu().findItem(R.id.nav_logout);
        if (navLogout != null) {
            navLogout.setVisible(false);
        }
    }

    @Override
    public void enableBetaFunctions(boolean isBeta) {
        Log.d("lanvavex", "Beta functions " + (isBeta ? "enabled" : "disabled"));
    }

    /**
     * Builds with show_refueling_screen open the refueling screen; others show the server's
     * refueling rules page.
     */
    @Override
    public void showRefuelingScreen() {
        if (getResources().getBoolean(R.bool.show_refueling_screen)) {
            startActivity(new Intent(this, RefuelingActivity.class));
        } else {
            ShowUrlService.showUrl(this, Constants.getServerUrl() + "/docs/refueling-rules");
        }
    }

    @Override
    public void showTaxiButton(boolean isBeta) {
        if (getResources().getBoolean(R.bool.call_taxi_button)) {
            mCallTaxiCard.setVisibility(View.VISIBLE);
        } else {
            mCallTaxiCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void showWalkRoute(Route route) {
        mMapViewWidget.drawWalkRoute(route);
    }


    @Override
    public void focusArea(List<Coordinates> cityBounds) {
        mMapViewWidget.focusArea(cityBounds);
    }

    /**
     * The sheet's current height is passed along, so the widget can fit the route into the area
     * above the sheet.
     */
    @Override
    public void focusRoute(List<Coordinates> bounds) {
        final View sheet = findViewById(R.id.frameLayout2);
        final int height = sheet.getHeight();
        mMapViewWidget.focusRoute(bounds, height);
    }

    @Override
    public void focusInitial(List<Coordinates> carDataList) {
        mMapViewWidget.focusInitial(carDataList);
    }

    @Override
    public void focusPoint(Coordinates coordinates, AbstractMapView.ZoomLevel zoomLevel) {
        mMapViewWidget.focusPoint(coordinates, zoomLevel);
    }

    /**
     * The zoom is kept in the static _Zoom for fragmentZoom, and the camera itself moves to street
     * level.
     */
    @Override
    public void setMapZoom(float zoomLevel) {
        _Zoom = zoomLevel;
        mMapViewWidget.zoomCamera(AbstractMapView.ZoomLevel.STREETS);
        Log.d("lanvavex", "Set zoom level");
    }

    /**
     * Any nonzero state shows the Bluetooth icon on the open/close button; state 0 removes it.
     */
    @Override
    public void setBluetoothControlState(int currentState) {
        showBluetoothIndicator(currentState != 0);
        if (mAlertBluetoothButton != null) {
            mAlertBluetoothButton.setState(currentState);
        }
    }

    @Override
    public void showCarBluetoothError(int resultCode) {
        CarBluetoothControlUtil.showCarBluetoothError(this, resultCode);
    }

    /**
     * Both location permissions are requested together, which is what onRequestPermissionsResult
     * expects. When the system asks for a rationale on coarse location, the request waits for the
     * user to confirm the rationale dialog.
     */
    @Override
    public void requestBluetoothPermission() {
        final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
            CarBluetoothControlUtil.showBluetoothPermissionRationaleDialog(this, (dialog, which) -> requestLocationPermission(permissions));
        } else {
            requestLocationPermission(permissions);
        }
    }

    private void requestLocationPermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_BLUETOOTH_LOCATION_PERMISSION);
    }

    /**
     * The icon is the left compound drawable of the open/close button; passing all nulls removes
     * it.
     */
    private void showBluetoothIndicator(boolean isEnabled) {
        if (isEnabled) {
            final VectorDrawableCompat bluetoothIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_bluetooth, getTheme());
            _ButtonOpenCloseCar.setCompoundDrawablesWithIntrinsicBounds(bluetoothIcon, null, null, null);
        } else {
            _ButtonOpenCloseCar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void requestEnableLocation() {
        CarBluetoothControlUtil.requestEnableLocation(this);
    }

    /**
     * Created on the first call, which onCreate makes; every later call returns the same delegate.
     */
    private MvpDelegate getMvpDelegate() {
        if (mMvpDelegate == null) {
            mMvpDelegate = new MvpDelegate<>(this);
        }
        return mMvpDelegate;
    }

    /**
     * The presenter's damage list is replaced by the given list, so later captures in
     * onActivityResult add to this list.
     */
    @Override
    public void setCarProblems(CarCondition carCondition, List<Uri> photoUris) {
        mapPresenter.mDamagePhotos = photoUris;
        mapPresenter.mCarCondition = carCondition;
    }


    @Override
    public void onRateSelected(String tariffId) {
        mapPresenter.onRatePicked(tariffId);
    }

    /**
     * Takes a copy of the keys, so later changes to the caller's list do not affect it. Groups A
     * with 3 cars checked and B with 2 cars unchecked emit 3 and draw only A.
     */
    @Override
    public void showCarsWithFilters(List<String> vehiclesId) {
        _CarsFilter = new ArrayList<>(vehiclesId);

        newArray = new ArrayList<>();

        synchronized (_Locker) {
            int carsCountInFilter = 0;

            for (String carId : vehiclesId) {
                CarData carData = carDataList.get(carId);
                if (carData != null && carData.isChecked()) {
                    carsCountInFilter += carData.getCount();
                    newArray.add(carId);
                }
            }

            //сообщаем количество отображаемых машин
            carFilterCount.accept(carsCountInFilter);

            mMapViewWidget.drawCarMarkers(mapActivityKt.getCarDatasRelay().getValue(), newArray, _IsRentCar);
        }

        // A narrowing filter shows the button at full opacity: with A and B present and only A
        // drawn, the sizes 1 and 2 differ and alpha is 1.0.
        final boolean isFilterSelected = newArray.size() != carDataList.size();
        float alpha = isFilterSelected ? 1.0F : 0.7019608F;
        findViewById(R.id.button_filters).setAlpha(alpha);
    }


    public void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showResultDialog(String message) {
        DialogAndroidAlert.Companion.getDialogAlertAndroid(message, getString(R.string.ok), null, null)
                .show(getSupportFragmentManager(), "resultDialog");
    }

    public void dismissLoadingOverlay() {
        showLoading(false);
    }

    /**
     * Restores the zoom level kept from the last pause once the map is ready.
     */
    public void fragmentZoom() {
        try {
            // Keeps the camera's current center and replaces only the zoom with the value saved at
            // the last pause.
            CameraInfo cameraInfo = mMapViewWidget.getCameraInfo();
            mMapViewWidget.setCameraInfo(new CameraInfo(cameraInfo.getLat(), cameraInfo.getLng(), _Zoom));
        } catch (Exception e) {
            Log.e("lanvavex", "fragmentZoom, map not ready", e);
        }
    }

    /**
     * A car reported nearby by a push message is selected as if its marker was tapped.
     */
    public void onNearCarClick(CarData carData) {
        mapPresenter.onCarMarkerClick(carData);
    }

    /**
     * Opens the car card for the order's car, as a marker tap would.
     */
    public void showOrderDialog(OrderData order, boolean fullZoom) {
        selectCar(mBrandingInfo, order.getCar(), fullZoom);
    }

    /**
     * The support chat opens as the web popup, so no intent is left to start.
     */
    public Intent createChatIntent(String name, String image) {
        mapPresenter.showAimeeChatPopup(this);
        return null;
    }

    /**
     * The listener runs with a null view, as if its button had been tapped.
     */
    public void requestFeedback() {
        new SupportEmailClickListener(this).onClick(null);
    }

    /**
     * A scanned QR code goes to the rent-by-QR request; the answer is read as a QR result.
     */
    public Single<QrCodeResult> postQrCodeSingle(String code) {
        // Loading shows on subscribe and hides in doFinally, which runs on success, on error and
        // on dispose.
        return mapPresenter.rentByQrCode(code)
                .doOnSubscribe(d -> showLoading(true))
                .doFinally(() -> showLoading(false))
                .map(QrCodeResult::from);
    }

    public void rentCarClick() {
        rentCarClick(null, null);
    }

    /**
     * Resumes the rent of the parked car. guid is not used by the rent request.
     */
    public void rentCarClick(String guid, CarCondition carCondition) {
        // A null condition keeps the one the presenter already holds.
        if (carCondition != null) {
            mapPresenter.mCarCondition = carCondition;
        }
        mapPresenter.onOpenCarClick();
    }

    public void parkCarClick() {
        mapPresenter.onParkCarClick();
    }

    public void finishRentCarClick() {
        mapPresenter.onFinishRentButtonClick();
    }

    /**
     * Runs onSuccess once enough photos are taken, when photos are needed; otherwise asks for
     * more.
     */
    public void finishRentCarClick(int minCount, boolean photosNeeded, Function0<Unit> onSuccess) {
        // Without required photos the callback runs at once. With a minimum of 3 and 2 photos
        // taken, a toast asks for more instead.
        if (!photosNeeded || mapPresenter.mDamagePhotos.size() >= minCount) {
            onSuccess.invoke();
        } else {
            showToast(getString(R.string.pleaseAddAtLeastNPhotos, minCount));
        }
    }

    /**
     * Takes a photo for the photo dialog; the result arrives in onActivityResult under
     * REQUEST_IMAGE_CAPTURE.
     */
    public void takePhotoClick() {
        // No camera starts once the photo list is full.
        if (mapPresenter.mDamagePhotos.size() >= maxFinishRentPhotos) {
            return;
        }
        try {
            File file = Injector.getInstance().provideApplicationComponent().getImageUtils().createFile(ImageUtils.FileType.JPEG).getAbsoluteFile();
            // From API 24 a file URI cannot be passed to another app, so the camera gets a content
            // URI from the file provider instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mOutputFileUri = KotlinUtils.INSTANCE.getFileProviderUri(file);
            } else {
                mOutputFileUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            Log.e("lanvavex", "takePhotoClick", e);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
        // The chooser's result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_photo_intent_title)), REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Shows the damage photos as slots: taken photos first, each with a delete button, then camera
     * slots. Slots below minCount carry an asterisk to mark them as required.
     */
    public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.PhotoViewHolder> {

        CarReportDialogFragment.RemovePhotoCallback removePhotoCallback;
        List<Uri> mDamagePhotos = new ArrayList<>();
        private int minCount;

        PhotoRecyclerViewAdapter(int minCount) {
            this.minCount = minCount;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.car_damages_finish_photo_item, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, final int position) {
            if (position < mDamagePhotos.size()) {
                final Uri photoUri = mDamagePhotos.get(position);
                Glide.with(holder.mImageView).load(photoUri).into(holder.mImageView);
                holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.mImageRemovePhoto.setVisibility(View.VISIBLE);
                // The tag stores the position plus 1200, and the click subtracts it to get the
                // index back at tap time.
                holder.mImageRemovePhoto.setTag(position + 1200);
                holder.mImageRemovePhoto.setOnClickListener(v -> {
                    deleteItem((int) v.getTag() - 1200);
                });
                holder.photoDialogAsterisk.setVisibility(View.GONE);
            } else {
                holder.mImageView.setImageResource(R.drawable.ic_photo_camera_white_24dp);
                holder.mImageView.setScaleType(ImageView.ScaleType.CENTER);
                holder.mImageRemovePhoto.setVisibility(View.GONE);

                // An empty slot starts a new photo through the dialog's callback.
                holder.mImageView.setOnClickListener(v -> {
                    removePhotoCallback.takePhoto();
                });

                if (position >= minCount) {
                    holder.photoDialogAsterisk.setVisibility(View.GONE);
                } else {
                    holder.photoDialogAsterisk.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * After removing a photo the later rows are rebound, so their tags hold their new
         * positions, and the dialog is told which index went.
         */
        private void deleteItem(int position) {
            if (position != mDamagePhotos.size()) {
                mDamagePhotos.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mDamagePhotos.size());
                removePhotoCallback.removePhoto(position);
            }
        }


        /**
         * One empty slot follows the photos until the cap is reached, and there are never fewer
         * slots than minCount. With minCount 3 and one photo there are 3 slots; with 4 photos, 5;
         * with 10 photos, 10.
         */
        @Override
        public int getItemCount() {
            if (mDamagePhotos.size() == maxFinishRentPhotos) {
                return maxFinishRentPhotos;
            } else {
                return Math.max(minCount, mDamagePhotos.size() + 1);
            }
        }

        List<Uri> getDataSet() {
            return mDamagePhotos;
        }

        /**
         * The adapter reads and removes items from the list it is given, so deletions change the
         * caller's list as well.
         */
        void setDataSet(List<Uri> photoUriList) {
            this.mDamagePhotos = photoUriList;
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;
            ImageView mImageRemovePhoto;
            TextView photoDialogAsterisk;

            PhotoViewHolder(View itemView) {
                super(itemView);
                mImageView = itemView.findViewById(R.id.imageViewPhoto);
                mImageRemovePhoto = itemView.findViewById(R.id.button_delete_photo);
                photoDialogAsterisk = itemView.findViewById(R.id.photoDialogAsterisk);
            }
        }
    }

    public PhotoRecyclerViewAdapter newPhotoRecyclerViewAdapter(int photoCount) {
        return new PhotoRecyclerViewAdapter(photoCount);
    }

    @Override
    public void startRent() {
        mapPresenter.startCarRent();
    }

    /**
     * The card's chronometer stops before the user data is reloaded to show the new ticket.
     */
    @Override
    public void buyTicket() {
        carCardView.stopChronometer();
        mapPresenter.refreshUserData();
    }

    /**
     * Each tracker logs only when its key resource is not empty. The Yandex payload is built by
     * joining strings, so booking number 123 gives {"carId":123}.
     */
    @Override
    public void logBook(String bookingNumber) {
        // Facebook Analytics
        if (!getString(R.string.facebook_app_id).isEmpty()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            Bundle params = new Bundle();
            params.putCharSequence("carId", bookingNumber);
            logger.logEvent("Book Car", params);
        }

        // Yandex Metrica
        if (!getString(R.string.yandex_metrics_key).isEmpty()) {
            YandexMetrica.reportEvent("Book Car", "{\"carId\":" + bookingNumber + "}");
        }
    }

    @Override
    public void stopTimer() {
        mapActivityKt.stopInspectionTimer();
    }

    @Override
    public void stopDriveTimer() {
        Log.d("StopTimerLog", "MapActivity: stopDriveTimer()");
        carCardView.stopDriveTimer();
    }

    @Override
    public void stopChronometer() {
        Log.d("StopChronometerLog", "MapActivity: stopChronometer()");
        carCardView.stopChronometer();
    }


    @Override
    public void setMapConfig(List<MapPresenterKt.City> cities, Global global, ConfigRepository configRepository) {
        mMapViewWidget.setConfig(cities, global, configRepository);
    }

    @Override
    public void setSelectedCar(CarData car) {
        mMapViewWidget.setSelectedCar(car);
    }

    @Override
    public void showUrl(String url, Function0<Unit> callback) {
        ShowUrlService.showUrl(this, url, callback);
    }

    @Override
    public void finish() {
        KotlinUtils.logMethod(this);
        super.finish();
    }

    @Override
    public void showDebtDialog() {
        mapActivityKt.showDebtDialog();
    }

    /**
     * The PIN result is handled in onActivityResult under REQUEST_CODE_PIN_ACTIVITY.
     */
    @Override
    public void showPinScreen(String carId) {
        final Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra(PinActivity.PIN_ARG, carId);
        startActivityForResult(intent, Constants.REQUEST_CODE_PIN_ACTIVITY);
    }

    /**
     * The car sheet closes only when no order is left after the rent finished.
     */
    @Override
    public void onAfterFinishRent() {
        if(!sessionRepository.hasOrder()) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Dialogs from the inspection flow are dismissed, and the sheet is locked expanded for the
     * rent.
     */
    @Override
    public void onAfterStartRent() {
        if(rateSelectDialogFragment != null)
            rateSelectDialogFragment.dismiss();

        if(existingDamageDialogFragment != null)
            existingDamageDialogFragment.dismiss();

        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void switchInsuranceButton(boolean withInsurance) {
        if (withInsurance) {
            imageViewInsuranceButton.setImageDrawable(getResources().getDrawable(R.drawable.insurance_enabled_icon));
        } else {
            imageViewInsuranceButton.setImageDrawable(getResources().getDrawable(R.drawable.insurance_disabled_icon));
        }
    }

    /**
     * Glide loads the icon from its URL and shows the built-in info icon when loading fails; a tap
     * opens the popup URL.
     */
    @Override
    public void displayInfoButton(MagicButton magicButton) {
        imageViewInfoButton.setVisibility(View.VISIBLE);

        String iconUrl = magicButton.getIconUrl();
        Glide.with(this).load(iconUrl).error(R.drawable.info_button).into(imageViewInfoButton);

        final String popupUrl = magicButton.getPopupUrl();
        imageViewInfoButton.setOnClickListener(view -> ShowUrlService.showUrl(this, popupUrl));
    }

    @Override
    public void hideInfoButton() {
        imageViewInfoButton.setVisibility(View.GONE);
    }

    /**
     * Requires the tariff views, which exist only in is_any_time builds with the drawer icon
     * enabled.
     */
    @Override
    public void showCorporateTariffInDrawer() {
        tariffsContainer.setVisibility(View.VISIBLE);
        textViewCorporateTariff.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCorporateTariffInCard(boolean isCorporateTariff) {
        carCardView.showCorporateLabel(isCorporateTariff);
    }

    @Override
    public void hideTariffLabels() {
        tariffsContainer.setVisibility(View.GONE);
    }

    @Override
    public void switchToCorporateTariffLabel() {
        activateCorporateTariff();
    }

    @Override
    public void switchToPersonalTariffLabel() {
        activatePersonalTariff();
    }

    /**
     * The active tariff gets black text and its underline, while the other gets gray text and no
     * underline.
     */
    private void activateCorporateTariff() {
        textViewCorporateTariff.setTextColor(Color.BLACK);
        viewCorporateTariffLine.setVisibility(View.VISIBLE);
        textViewPersonalTariff.setTextColor(Color.GRAY);
        viewPersonalTariffLine.setVisibility(View.GONE);
    }

    private void activatePersonalTariff() {
        textViewCorporateTariff.setTextColor(Color.GRAY);
        viewCorporateTariffLine.setVisibility(View.GONE);
        textViewPersonalTariff.setTextColor(Color.BLACK);
        viewPersonalTariffLine.setVisibility(View.VISIBLE);
    }


}
