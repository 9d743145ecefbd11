package online.lanvavex.app.Activities;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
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

/**
 * The activity itself receives the callbacks of the navigation drawer and of the report,
 * rate-selection and car-rejection dialogs.
 */
public class MapActivity extends BaseLanvavexActivity implements MapView, NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener, RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {
    RecyclerView mDamagePhotosRecyclerView;
    PhotoRecyclerViewAdapter mDamagesPhotoRecyclerViewAdapter;
    private static final String INSPECT_CONDITION_TAG = "inspectCondition";
    private static final int REQUEST_BLUETOOTH_LOCATION_PERMISSION = 2;
    private static final int REQUEST_IMAGE_CAPTURE = 3;
    private static final String TAG_CAR_FILTER = "carFilter";
    /**
     * Static, so the value is shared across instances and kept when the activity is recreated
     * within the same process.
     */
    private static double _Zoom = 8;
    private Typeface fontRobotoMedium;
    private Typeface fontRobotoLight;
    public CarCardView carCardView;
    private ExistingDamageDialogFragment existingDamageDialogFragment;
    private RateSelectDialogFragment rateSelectDialogFragment;

    /**
     * Static, so the value is shared by every instance and outlives a recreated activity for as
     * long as the process lives.
     */
    public static Uri mOutputFileUri;
    /**
     * Must stay distinct from the other request codes (2 and 3) so each result can be matched to
     * its request.
     */
    public final static int REQUEST_CODE_DAMAGE_PHOTO = 0;
    public static MapActivity mapActivity;
    public AnalyticAggregator mAnalyticAggregator;
    public BrandingInfo mBrandingInfo;
    public MapPresenter mapPresenter;
    private MvpDelegate<? extends MapActivity> mMvpDelegate;
    public SessionRepository sessionRepository;
    public ImageView mMapButtonNavigation;
    private Button mapQrButton;

    private FuelStationData _SelectedFuelStation = null;
    private ImageView mapRefresh = null;
    private ImageView _ButtonFuelstation = null;
    public Button _ButtonBookTheCar = null;
    private Button _ButtonOpenCloseCar = null;
    private TextView _TextViewPartnerName = null;
    private Button _ButtonFinishRent = null;
    private Button _ButtonBeepHorn = null;
    private ImageView _ImageCar = null;


    public NestedScrollView _BottomSheet = null;
    public NestedScrollView _BottomSheetFuelStation = null;
    public ImageView _nonPhoto = null;
    public Button _ButtonTakePhoto = null;

    private TextView _CarInfoTextCarModel = null;
    private TextView mCarInfoTextAddress = null;
    private TextView mNameFuelStation = null;
    private TextView mTypeFuelStation = null;
    private TextView mAddressFuelStation = null;
    private TextView mOverrunText = null;
    private CarPerMinuteRateFetcher _CarPerMinuteRateFetcher = null;
    public ImageView mMyLocationButton = null;
    public AbstractMapView mMapViewWidget;
    public LinearLayout _LayoutRentButtons = null;
    private TextView _TextRate = null;
    private TextView _TextRateComment = null;
    private TextView _TextRateMeasure = null;
    private LinearLayout _LayoutRates = null;
    private FuelIndicator mFuelIndicator = null;
    private LinearLayout _LayoutUnderRate = null;
    public DrawerLayout _DrawerLayout = null;
    private TextView mCarInfoTransmission;
    private TextView mCarInfoColor;
    private TextView _TextToolBarTitle = null;
    private TextView _TextBonuses = null;
    private TextView _TextRides = null;
    private TextView _TextRun = null;
    private TextView _TextUserName = null;
    private TextView _TextPromoCode = null;
    private Toolbar _ToolBar = null;
    private RelativeLayout _IndicatorLoadData = null;
    private LicencePlate _LicencePlateFragment = null;
    public List<String> _CarsFilter = new ArrayList<>();
    private SharedPreferences mSharedPreferencesInstance;
    final String USE_AGREEMENT = "use_agreement";
    private BroadcastReceiver mBluetoothStateReceiver;
    private NetworkConnectivityReceiver mNetworkConnectivityReceiver;
    private boolean mIsVisibleFuelStationMarkers = false;
    /**
     * Keyed by string, so putting a car under an existing key replaces the earlier entry.
     */
    public Map<String, CarData> carDataList = new HashMap<>();
    /**
     * Starts as null and must be assigned before anything subscribes or emits. A PublishSubject
     * replays nothing, so subscribers see only items emitted after they subscribe.
     */
    public PublishSubject<ObjectInspect> subject = null;
    private ViewPropertyAnimator mAnimator;
    /**
     * Has no initial value, so subscribers get nothing until the first accept. After that, every
     * late subscriber gets the latest value replayed.
     */
    private BehaviorRelay<Unit> mapReady = BehaviorRelay.create();
    /**
     * Runs while the activity object is being constructed, before onCreate, so the activity passed
     * in has no content view or inflated widgets yet.
     */
    public MapActivityKt mapActivityKt = new MapActivityKt(this);

    public MapPresenter provideMapPresenter() {
        return Injector.getInstance().provideMapComponent().getMapPresenter();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread, so posted work runs there.
     */
    private Handler handler = new Handler();

    private ViewGroup mMainViewContainer;
    public boolean _IsRentCar = false;
    public Boolean isOpenWebView = false;

    CarData currentCar = null;
    /**
     * Starts with a value, so each new subscriber gets one emission at once and its work runs
     * before any filter change is pushed.
     */
    public BehaviorRelay<Unit> carFilterUpdates = BehaviorRelay.createDefault(Unit.INSTANCE);
    private CardView mCallTaxiCard;
    private RoundedProgressDialog mLoadingDialog;
    private NavigationView mNavigationView;
    private View mNavigationViewFooter;
    private ImageView drawerBackground;
    private ConstraintLayout tariffsContainer;
    private TextView textViewPersonalTariff;
    private View viewPersonalTariffLine;
    private TextView textViewCorporateTariff;
    private View viewCorporateTariffLine;
    private ImageView imageViewInsuranceButton;
    private ImageView imageViewInfoButton;
    private ImageView drawerMenuButton;
    private Button functionalSquareButton;

    public CarBluetoothControlButton mAlertBluetoothButton;

    private ActionBarDrawerToggle mDrawerToggle;

    public BottomSheetBehavior bottomSheetBehavior;

    public List<String> newArray = new ArrayList<String>();
    private String bonus = "0";
    private CountDownTimer mFreeBookCountDownTimer;

    /**
     * New subscribers get 0 until a real count is accepted.
     */
    public BehaviorRelay<Integer> carFilterCount = BehaviorRelay.createDefault(0);

    boolean isInspect = false;

    /**
     * Final, so every thread synchronizes on the same monitor instance.
     */
    private final Object _Locker = new Object();


    public int maxFinishRentPhotos = 10;

}
