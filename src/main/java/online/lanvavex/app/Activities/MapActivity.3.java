package online.lanvavex.app.Activities;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.jakewharton.rxrelay2.BehaviorRelay;
import java.util.List;

import kotlin.Unit;

import online.lanvavex.app.Analytics;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.NetworkConnectivityReceiver;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.carBluetooth.BluetoothStateReceiver;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.tellAboutProblemDialog.TellAboutProblemDialog;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.DialogAndroidAlert;
import online.lanvavex.app.widgets.DialogMapsChooser;
import online.lanvavex.app.widgets.LicencePlate;
import online.lanvavex.app.widgets.LicencePlateBy;
import online.lanvavex.app.widgets.LicencePlateCz;
import online.lanvavex.app.widgets.LicencePlateEmpty;
import online.lanvavex.app.widgets.LicencePlateGe;
import online.lanvavex.app.widgets.LicencePlateKz;
import online.lanvavex.app.widgets.LicencePlateRus;
import online.lanvavex.app.widgets.LicencePlateUa;
import online.lanvavex.app.widgets.map.AbstractMapView;

/**
 * Map screen. It serves as the MapView for MapPresenter and handles callbacks from the report,
 * rate-select, reject-car and ticket dialogs. The presenter is attached only after the map widget
 * reports that it is ready.
 */
public class MapActivity extends
		BaseLanvavexActivity
		implements
		MapView,
		NavigationView.OnNavigationItemSelectedListener,
		CarReportDialogFragment.CarReportInteractionListener,
		RateSelectDialogFragment.InteractionListener,
		RejectCarDialog.OnStartRentListener,
		RateSelectDialogFragment.OnBuyTicketListener {

	public SessionRepository sessionRepository;
	public MapPresenter mapPresenter;
	public AnalyticAggregator mAnalyticAggregator;
   	private ActionBarDrawerToggle mDrawerToggle;
   	public AbstractMapView mMapViewWidget;
   	private FuelStationData _SelectedFuelStation = null;
   	private Button functionalSquareButton;
   	public BrandingInfo mBrandingInfo;
   	private NetworkConnectivityReceiver mNetworkConnectivityReceiver;
	private CountDownTimer mFreeBookCountDownTimer;
	private BroadcastReceiver mBluetoothStateReceiver;
	public MapActivityKt mapActivityKt;
	private ImageView drawerMenuButton;
	public BottomSheetBehavior bottomSheetBehavior;
	public DrawerLayout _DrawerLayout = null;
   	private LicencePlate _LicencePlateFragment = null;
   	/**
   	 * Emits once the map is set up. Because a BehaviorRelay replays its latest value, a
   	 * subscription made after the map is ready still fires at once.
   	 */
   	private BehaviorRelay<Unit> mapReady;
	CarData currentCar;

	private void _lambda$onCreate$0(final View view) { // toolbar click
		this.mapPresenter.onToolbarClick();
	}

	private void _lambda$onCreate$1(View clickSource_p) { // + zoom in
		mMapViewWidget.zoomIn();
	}

	private void _lambda$onCreate$2(View clickSource_p) { // - zoom out
		mMapViewWidget.zoomOut();
	}

	private void _lambda$onCreate$3(View clickSource_p) { // / refresh map
		Analytics.INSTANCE.event(Analytics.AnalyticsEvent.map_refresh_tap, "", 0);
		mapPresenter.onRefreshMapClick();
	}

	private void _lambda$onCreate$4(View view) {
		this.mapPresenter.switchToCorporateTariff();
	}

	private void _lambda$onCreate$5(View view) {
		this.mapPresenter.switchToPersonalTariff();
	}

	private void _lambda$onCreate$6(View view) { // open drawer
		_DrawerLayout.openDrawer(Gravity.LEFT);
	}

	private void _lambda$onCreate$7(View clickSource) { // change insurance

		// The message depends on the current insurance state. Only a confirmation toggles it
		// through the presenter, and cancel does nothing.
		String message_resId = (MapActivity.this.sessionRepository.getUserData().isInsuranceEnabled()) ?
				getString(R.string.disable_insurance_message) :
				getString(R.string.enable_insurance_message);

		DialogAndroidAlert dialogAlertAndroid = DialogAndroidAlert.Companion.getDialogAlertAndroid(message_resId, getString(R.string.yes), getString(R.string.no), new DialogAndroidAlert.DelegateDialogAndroid() {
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

	private Unit _lambda$onCreate$8() { // QR-CODE Button click
		// This triggers the QR button's own click handler, so both entry points behave the same.
		findViewById(R.id.qr_fab2).callOnClick();
		KotlinUtils.log("ON scan qr code clicked");
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$9(String rateId) { // Reserve car button click

		KotlinUtils.log("ON RESERVE BUTTON clicked");

		long initialSeconds = 0;

		// The user's own free-booking seconds take priority over the branding setting. If neither
		// is available, the value stays 0.
		if (mapPresenter.sessionRepository.getUserData().getFreeBookSeconds() != null)
			initialSeconds = mapPresenter.sessionRepository.getUserData().getFreeBookSeconds();
		else
			if ((mBrandingInfo != null) && (mBrandingInfo.getSettings() != null))
				initialSeconds = (int) mBrandingInfo.getSettings().getFreeBookSeconds();

		// A null rate id is passed to the presenter as an empty string.
		mapPresenter.selectRate(rateId == null ? "" : rateId);
		// The last argument is whole minutes, using integer division: 900 s gives 15, and 90 s
		// gives 1.
		showConfirmDialog(0, 0, ((int)initialSeconds) / 60);

		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$10() { // Navigate button click

		KotlinUtils.log("ON RESERVE BUTTON clicked");

		Intent intent = null, yandexNavIntentToCar = null, yandexMapsIntentToCar = null;
		// A selected car is the route target only while the order state is Book or there is no
		// order. Otherwise a selected fuel station is used. With neither, the apps are just opened
		// with no destination.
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
			// There is no destination in this branch, so each navigation app is launched at its
			// main activity.
			yandexNavIntentToCar = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexnavi");
			yandexMapsIntentToCar = createYandexNavIntent(new Intent(Intent.ACTION_MAIN), "ru.yandex.yandexmaps");
		}

		// The browse intent is pinned to one maps package, so it resolves only when that app is
		// installed.
		intent.setPackage("com.google.android.apps.maps");
		Intent chooser;
		List<ApplicationInfo> packages;
		// With the custom chooser, installed packages are scanned for either navigation package
		// name. The dialog offering both choices appears only when a match is found. With no
		// match, the maps intent starts directly.
		if (getResources().getBoolean(R.bool.use_custom_maps_chooser)) {
			chooser = Intent.createChooser(yandexMapsIntentToCar, getString(R.string.navigator_chooser_title));

			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavIntentToCar});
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
			// System chooser. Both navigation intents are added as extra entries next to the maps
			// intent.
			chooser = Intent.createChooser(intent, getString(R.string.navigator_chooser_title));

			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{yandexNavIntentToCar, yandexMapsIntentToCar});
			startActivity(chooser);
		}

		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$11() { // Lock/Unlock button click

		mapPresenter.onLockUnlockClick();
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$12() { // Open/close car button click

		mapPresenter.onOpenCloseCarClick();
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$13() { // Open/close car button click (alternative)

		mapPresenter.onOpenCloseCarClick();
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$14() { // cancel free booking
		// The timer is cancelled before the dialog opens so it stops ticking. It is set to null so
		// it can be created again later.
		if (mFreeBookCountDownTimer != null) {
			mFreeBookCountDownTimer.cancel();
			mFreeBookCountDownTimer = null;
		}
		showConfirmDialog(4, 0, 0);

		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$15() {

		mapPresenter.sessionRepository.getUserData().getOrder().getCar().getModelType();
		showConfirmDialog(3, 0, 0);
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$16() {

		mapPresenter.onBeepHornClick(false);
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$17() {

		mapPresenter.onBeepHornClick(true);
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$19() { // tell about problem
		final TellAboutProblemDialog dialog = TellAboutProblemDialog.Companion.newInstance();

		dialog.setOnSendButtonPressed((selectedItem, photos) -> _lambda$onCreate$18(selectedItem, photos));

		dialog.show(getSupportFragmentManager(), "tell_about_problem");
		return Unit.INSTANCE;

	}

	private Unit _lambda$onCreate$18(CarCondition selectedItem, List photos) {
		this.mapPresenter.sendCarPhotos(selectedItem, photos);
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$20() { // open profile act
		ShowUrlService.showUrl(this, Constants.getServerUrl() + "/profile/act");
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$21(String rateId, String ratePackId) { // show rates html
		String url = Constants.getServerUrl() + "/api/rates/html";
		if (rateId != null) url += ("?rateId=" + rateId);
		if (ratePackId != null) url += ("?ratePackId=" + ratePackId);
		if (currentCar != null) url += ("&carId=" + currentCar.getId());
		ShowUrlService.showUrl(this, url);
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$22(Integer height) { // bottom sheet peek height
		// The height arrives in dp and is converted to pixels for this screen.
		bottomSheetBehavior.setPeekHeight(KotlinUtils.dpToPx(MapActivity.this, height));
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$23() {
		mapPresenter.onWarpUpClick();
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$24() { // rate select dialog

		RateSelectDialogFragment
				.newInstance(false)
				.show(getSupportFragmentManager(), "RateSelectDialogFragmentTag");
		return Unit.INSTANCE;
	}

	private Unit _lambda$onCreate$25(String ratePackId) { // confirm tariff purchase
		// The ticket is bought only when the user confirms. Cancel leaves everything unchanged.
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

	private Unit _lambda$onCreate$26() { // expand bottom sheet
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		return Unit.INSTANCE;
	}

	private void _lambda$onCreate$27(View clickSource_p) { // car filter
		CarFilterFragment.Companion.newInstance().show(getSupportFragmentManager(), "carFilter");
	}

	private void _lambda$onCreate$28(View clickSource_p) { // call taxi

		mapPresenter.onCallTaxiClick();

		Intent intent_ToLaunchTaxsee = null;
		String taxsee_packagename = "com.taxsee.taxsee";

		final String refOrgId = "REF_ORG_ID";
		final String launchAppUri = "maximzakaz://order";

		final String launchAppAction = "maximzakaz.action.ORDER";

		// If the app can be launched, an order intent is sent with the referral extra. Otherwise
		// its store page is opened.
		if (getPackageManager().getLaunchIntentForPackage(taxsee_packagename) != null) {
			intent_ToLaunchTaxsee = new Intent(launchAppAction, Uri.parse(launchAppUri));
			intent_ToLaunchTaxsee.putExtra("refOrgId", refOrgId);
		} else {
			intent_ToLaunchTaxsee = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + taxsee_packagename));
		}

		startActivity(intent_ToLaunchTaxsee);
	}

	private void _lambda$onCreate$29(View clickSource_p) { // open all-carsharing app or its store page

		String allCarsharingAppPackage = "ru.slobodchikov.allcarsharing";

		// If the app is not installed, its store page is opened instead.
		Intent intent_ToLaunchAllCarsharing = getPackageManager().getLaunchIntentForPackage(allCarsharingAppPackage);
		if (intent_ToLaunchAllCarsharing == null) {
			intent_ToLaunchAllCarsharing = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + allCarsharingAppPackage));
		}
		startActivity(intent_ToLaunchAllCarsharing);
	}

	/**
	 * The order matters here. The map is configured before the MVP delegate attaches, so view
	 * commands find a working map. The relay fires last, so mapPresenter.onAttach in onStart runs
	 * after the delegate is attached.
	 */
	private Unit _lambda$onCreate$30() { // map ready callback

		setUpMap();

		KotlinUtils.log("MapActivity.onMapReady calling getMvpDelegate().onAttach()");

		getMvpDelegate().onAttach();

		mAnalyticAggregator.setCustomData("map_ready", true);

		mapReady.accept(Unit.INSTANCE);

		return Unit.INSTANCE;
	}

	@Override
	public void lockDrawer() {
		// The drawer is locked closed and its indicator is hidden. syncState then redraws the
		// toggle. In headerless builds the header layout is hidden too.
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

	@Override
	public void unlockDrawer() {
		// This mirrors lockDrawer. It unlocks the drawer, shows the indicator and, in headerless
		// builds, shows the header layout again.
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
	 * This changes the passed intent by setting its package and adding the launcher category. If
	 * an activity resolves, it returns a new explicit launcher intent for the first match, started
	 * in a new task. If nothing resolves, it returns the changed input unchanged.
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
	 * The MVP delegate is detached after its state is saved. View commands stop until onStart or
	 * onResume attach it again, which happens only once the map is ready.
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
	 * This reuses the QR button's click handler. It does nothing if the layout has no such button.
	 */
	@Override
	public void showQrReader() {
		View qrButton = findViewById(R.id.qr_fab2);
		if(qrButton != null)
			qrButton.callOnClick();
	}

	/**
	 * The plate view is rebuilt on every call. Format codes are matched in lower case, and unknown
	 * codes get an empty plate. The cz and ge plates also set their flag image.
	 */
	void setXmlLicencePlate() {
		LinearLayout licenceLayout = findViewById(R.id.licence_plate_formated);
		licenceLayout.removeAllViews();
		licenceLayout.removeAllViewsInLayout();

		LicencePlate licencePlate = null;

		switch (mBrandingInfo.getI18n().getLicencePlateFormat().toLowerCase()) {
			case "by":
				licencePlate = new LicencePlateBy(this);
				break;
			case "cz":
				licencePlate = new LicencePlateCz(this);
				ImageView flag = (ImageView)licencePlate.findViewById(R.id.imageViewFlag);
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
				ImageView flag2 = (ImageView)licencePlate.findViewById(R.id.imageViewFlag);
				flag2.setImageResource(R.drawable.ge);
				break;
			default:
				licencePlate = new LicencePlateEmpty(this);
				break;
		}

		licenceLayout.addView(licencePlate, 0);
		this._LicencePlateFragment = licencePlate;

		// The car number is filled in only when a car is known. Otherwise the plate stays blank.
		if (currentCar != null) {
			this._LicencePlateFragment.setCarNumber(currentCar.getRegNumber());
		}

		if (getResources().getBoolean(R.bool.new_car_card)) {
			mapActivityKt.setUpImageCar();
		}
	}

	@Override
	protected void onStart() {
		KotlinUtils.log("MapActivity.onStart");

		super.onStart();
		mMapViewWidget.onStart();

		// The delegate is attached here only if the map is already ready. Otherwise the map-ready
		// callback attaches it.
		if (mMapViewWidget.isMapReady())
			getMvpDelegate().onAttach();

		Intent startIntent = getIntent();
		// If the map is already ready, the replayed value runs the presenter attach at once. The
		// "preview-mode" extra defaults to false.
		getStartDisposable().add(
				mapReady.subscribe(mapObject -> _lambda$onStart$31(startIntent, mapObject)));

		mapActivityKt.onStart();

		// The button label follows the order state, and Park and Drive share the same label. A
		// null state leaves the label unchanged.
		if(getResources().getBoolean(R.bool.use_square_functional_button) && functionalSquareButton != null) {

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

	private void _lambda$onStart$31(Intent startIntent, Unit mapObject) throws Exception {
		KotlinUtils.log("MapActivity: calling mapPresenter.onAttach");
		mapPresenter.onAttach(startIntent.getBooleanExtra("preview-mode", false));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The plate is rebuilt on resume only once branding info is loaded.
		if (mBrandingInfo != null)
			this.setXmlLicencePlate();

		mMapViewWidget.onResume();

		// Same rule as onStart: attach here only when the map is ready.
		if (mMapViewWidget.isMapReady())
			getMvpDelegate().onAttach();

		// The field guard means the network receiver is created and registered only once per
		// activity instance.
		if (mNetworkConnectivityReceiver == null) {

			mNetworkConnectivityReceiver = new NetworkConnectivityReceiver();
			registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			Log.d("fleetapp", getClass().getSimpleName() + " NetworkConnectivityReceiver registered");
		}

		if (mBluetoothStateReceiver == null) {
			mBluetoothStateReceiver = new BluetoothStateReceiver();
		}
		registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		Log.d("fleetapp", getClass().getSimpleName() + " BluetoothStateReceiver registered");
	}
}
