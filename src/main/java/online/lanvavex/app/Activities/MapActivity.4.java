package online.lanvavex.app.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import java.util.ArrayList;
import online.lanvavex.app.Constants;
import online.lanvavex.app.CustomMenuModule;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.FacebookSharingService;
import online.lanvavex.app.NetworkConnectivityReceiver;
import online.lanvavex.app.NextApp;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ServerConnectors.CarImageCache;
import online.lanvavex.app.SettingsController;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.TranslationsXmlProcessor;
import online.lanvavex.app.VkSharingService;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.carBluetooth.CarBluetoothControlUtil;
import online.lanvavex.app.data.repository.OrderState;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtilsKt;
import online.lanvavex.app.widgets.SpaceDividerItemDecoration;
import online.lanvavex.app.widgets.map.AbstractMapView;

/**
 * Main map screen: drawer, toolbar, car and fuel station bottom sheets, and the damage photo flow.
 * It implements MapView for MapPresenter and the listener interfaces of the rate, rejection and
 * report dialogs.
 */
public class MapActivity extends BaseLanvavexActivity
        implements MapView, NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener,
        RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {

    /**
     * Static, so the last saved zoom outlives a single activity instance within the process.
     */
    private static double _Zoom = 8.0;

    public NestedScrollView _BottomSheet = null;
    public NestedScrollView _BottomSheetFuelStation = null;
    public ImageView _nonPhoto = null;
    public Button _ButtonTakePhoto = null;
    public DrawerLayout _DrawerLayout = null;
    public AbstractMapView mMapViewWidget;
    public ImageView mMapButtonNavigation;
    private NavigationView mNavigationView;
    private View mNavigationViewFooter;
    private ImageView drawerBackground;

    public static Uri mOutputFileUri;

    RecyclerView mDamagePhotosRecyclerView;

    PhotoRecyclerViewAdapter mDamagesPhotoRecyclerViewAdapter;

    private ViewGroup mMainViewContainer;

    private TextView _TextToolBarTitle = null;
    private TextView _TextBonuses = null;
    private TextView _TextRides = null;
    private TextView _TextRun = null;
    private TextView _TextUserName = null;
    private TextView _TextPromoCode = null;
    private RelativeLayout _IndicatorLoadData = null;

    private FuelStationData _SelectedFuelStation = null;

    private Typeface fontRobotoMedium;
    private Typeface fontRobotoLight;

    private NetworkConnectivityReceiver mNetworkConnectivityReceiver;
    private BroadcastReceiver mBluetoothStateReceiver;

    public  boolean        _IsRentCar  ;
    public BrandingInfo mBrandingInfo;

    public MapPresenter mapPresenter;
    public SessionRepository sessionRepository ;
    public MapActivityKt mapActivityKt;

    public BottomSheetBehavior bottomSheetBehavior;

    public AnalyticAggregator mAnalyticAggregator;

    /**
     * Requires fontRobotoMedium, fontRobotoLight, _DrawerLayout and mapPresenter to be set before
     * it runs, since they are used without checks.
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

        TranslationsXmlProcessor
                .INSTANCE
                .processMenuXml(R.menu.main_drawer_menu, mNavigationView.getMenu());

        // The first child of NavigationView is taken as its NavigationMenuView, a RecyclerView.
        // This lets spacing dividers be added between menu rows.
        RecyclerView recyclerView = (NavigationMenuView) mNavigationView.getChildAt(0);
        SpaceDividerItemDecoration mItemDecoration = new SpaceDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.navigation_view_item_decoration));
        recyclerView.addItemDecoration(mItemDecoration);

        // capitalizeMenu wins over uppercaseMenu; at most one of the two is applied.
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

            // An icon path starting with '/' is server-relative and gets Constants.getServerUrl()
            // prepended. Any other value is passed as is.
            if (SettingsController.getInstance().getIconMenu().charAt(0) != '/') {

                carImageCache.setCustomMenuIconImage(SettingsController.getInstance().getIconMenu(),
                        bitmap -> _lambda$initDrawerAndToolBar$32(promoBrand, bitmap));

            } else {
                carImageCache.setCustomMenuIconImage(Constants.getServerUrl() + SettingsController.getInstance().getIconMenu(),
                        bitmap -> _lambda$initDrawerAndToolBar$33(promoBrand, bitmap));
            }
        } else {
            promoBrand.setVisible(false);
        }

        if (drawerBackground != null) {
            drawerBackground.setOnClickListener(view -> CustomMenuModule
                    .clickMenuItem(this,
                            R.id.bacground_menu_image));
        }

        View navHeader = findViewById(R.id.info_user);

        if (!getResources().getBoolean(R.bool.is_show_bacground_image_menu)){
            drawerBackground.setVisibility(ImageView.GONE);
        }
        // Glide loads the background only into a visible view, so hiding it above also skips the
        // load.
        if (drawerBackground.getVisibility() == ImageView.VISIBLE) {
            Glide
                    .with(this)
                    .load(R.drawable.background)
                    .into(drawerBackground);
        }

        _TextUserName = navHeader.findViewById(R.id.textUserName);

        // Avatar, header and user name all route to the same presenter call.
        findViewById(R.id.avatar_image).setOnClickListener(view -> _lambda$initDrawerAndToolBar$35(view));

        navHeader.setOnClickListener(view -> _lambda$initDrawerAndToolBar$36(view));

        _TextUserName.setOnClickListener(view -> _lambda$initDrawerAndToolBar$37(view));

        _TextBonuses = (TextView) findViewById(R.id.textBonuses);

        if (!getResources().getBoolean(R.bool.boldTextBonuses)) {
            _TextBonuses.setTypeface(fontRobotoLight);
        }

        // Kept in a local because inside the anonymous listener "this" refers to the listener.
        Activity activity = this;
        _TextBonuses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NextApp.goToPurchaseBonuses(activity);
            }
        });

        _TextRides = (TextView) findViewById(R.id.textRides);
        _TextRun = (TextView) findViewById(R.id.textRun);

        MenuItem mnuVoucher = mNavigationView.getMenu().findItem(R.id.nav_voucher);
        if (getResources().getBoolean(R.bool.show_vouchers_menu)) {
            mnuVoucher.setVisible(true);
        }
        else {
            mnuVoucher.setVisible(false);
        }

        // Tech menu and logout are always hidden here, whatever the menu resource says.
        mNavigationView.getMenu().findItem(R.id.nav_tech_menu).setVisible(false);
        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);

        // Every opening of the drawer notifies the presenter. The tariffs label is refreshed only
        // when is_any_time is set.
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

        mNavigationViewFooter = findViewById(R.id.nav_footer_main);

        _TextPromoCode = mNavigationViewFooter.findViewById(R.id.textPromoText);

        _TextPromoCode.setOnClickListener(v -> _lambda$initDrawerAndToolBar$38(v));

        ImageView vkImgBt = mNavigationViewFooter.findViewById(R.id.buttonVk);

        if (vkImgBt != null) {
            vkImgBt.setOnClickListener(v -> _lambda$initDrawerAndToolBar$39(v));
        }

        ImageView facebookImgBt = mNavigationViewFooter.findViewById(R.id.buttonFacebook);
        if(facebookImgBt != null){
            facebookImgBt.setOnClickListener(v -> _lambda$initDrawerAndToolBar$40(v));
        }

        if(getResources().getBoolean(R.bool.showNavDrawerVersion)) {
            TextView versionLabel = (TextView) findViewById(R.id.version_label);
            versionLabel.setText(getString(R.string.version_label, "22.5125"));
        }
    }

    private void _lambda$initDrawerAndToolBar$32(MenuItem promoBrand, Bitmap bitmap) {
        promoBrand.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    private void _lambda$initDrawerAndToolBar$33(MenuItem promoBrand, Bitmap bitmap) {
        promoBrand.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    private void _lambda$initDrawerAndToolBar$35(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    private void _lambda$initDrawerAndToolBar$36(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    private void _lambda$initDrawerAndToolBar$37(View view) {
        Log.d("lanvavex", "On name click");
        mapPresenter.onUserNameClick();
    }

    // copies the promo link to the clipboard
    private void _lambda$initDrawerAndToolBar$38(View v) {

        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String promoUrl = Constants.getPromoUrl(getResources());
            // The promo URL serves as both the label and the text of the clip.
            ClipData clip = ClipData.newPlainText(promoUrl, promoUrl);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(MapActivity.this, getString(R.string.promo_link_copied), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // shares the promo link on VK, logging in first if needed
    private void _lambda$initDrawerAndToolBar$39(View v) {

        try {
            if (VKSdk.isLoggedIn()) {

                VkSharingService vkSharingService = new VkSharingService(this);
                vkSharingService.shareWithDialog(
                        Constants.getPromoUrl(getResources()),
                        getString(R.string.promo_post_text)
                );

            } else {

                // When not logged in, nothing is shared here. The share runs from the VK login
                // callback in onActivityResult once the token arrives.
                VKSdk.login(this, "wall");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void _lambda$initDrawerAndToolBar$40(View v) {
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
     * Tells mapActivityKt the map is ready, then attaches click listeners for the map, its markers
     * and its zones.
     */
    private void setUpMap(){

        mapActivityKt.onMapReady();
        mMapViewWidget.setOnMapClickListener(coordinates -> _lambda$setUpMap$41(coordinates));

        // setting up callbacks for map markers
        mMapViewWidget.setOnCarMarkerClickListener(new AbstractMapView.MarkerClickListener() {
            @Override
            public void onMarkerFuelStationClick(FuelStationData fuelStationData) {
                mapPresenter.onFuelStationMarkerClick(fuelStationData);
            }

            @Override
            public void onMarkerClick(CarData carData) {
                // A car sheet that is still showing is cleared first: the car is deselected and
                // the walk route removed. The new marker click then starts from no selection.
                if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setHideable(true);
                    mapPresenter.onCarSelected(null, "onMarkerClick");
                    mMapViewWidget.removeWalkRoute();
                }

                mapPresenter.onCarMarkerClick(carData);
            }

            @Override
            public void onLoadingFuelStation() {
                // Once fuel stations finish loading, both loading indicators are hidden.
                showLoading(false);
                _IndicatorLoadData.setVisibility(View.INVISIBLE);
            }

        });
        mMapViewWidget.setOnZoneClickListener(zone -> _lambda$setUpMap$42(zone));
    }

    @Override
    protected void onStop() {
        super.onStop();

        mMapViewWidget.onStop();
        getMvpDelegate().onDetach();

        // The map DI component lives across stops and is released only when the activity is
        // finishing.
        if(isFinishing()) {
            Injector.getInstance().destroyMapComponent ();
        }

        try {
            // The field is set to null after unregistering, so a later onStop does not unregister
            // it twice. An IllegalArgumentException from unregistering is logged rather than
            // thrown.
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

    @Override
    protected void onPause() {
        try {
            // The zoom is read before super.onPause and before the widget's own onPause. It is
            // kept in the static field and passed to the presenter. If reading fails, the previous
            // value stays.
            _Zoom = mMapViewWidget.getCameraInfo().getZoom();
            mapPresenter.saveZoom(_Zoom);

        } catch (Exception e) {
            Log.e("lanvavex", "onPause, probably _GoogleMap == null");
        }
        super.onPause();
        mMapViewWidget.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMapViewWidget != null)
            mMapViewWidget.onDestroy();
        // Like the DI component, the MVP delegate is destroyed only when finishing.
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

        // Titles are rewritten before super runs. Returning true always lets the menu show.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Every options item opens the left drawer.
        _DrawerLayout.openDrawer(Gravity.LEFT);

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 expects exactly two results. Both must be granted to continue with
        // Bluetooth; otherwise a snackbar points to location settings. Any other result length is
        // ignored.
        if (requestCode == 2 && grantResults.length == 2) {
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

        // VKSdk.onActivityResult returns true when the result belongs to its login flow. Only
        // results it does not take reach the damage photo handling below. A successful login
        // finishes the share started from the VK button.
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
                if (requestCode == 3) {

                    boolean isCamera;

                    if (result != null && result.getData() != null) {

                        String action = result.getAction();

                        isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);

                    } else {
                        // A camera capture that writes to the output URI returns no data URI. So a
                        // missing result or missing data is treated as a camera shot, and the
                        // static mOutputFileUri is used.
                        isCamera = true;
                    }

                    Uri selectedImageUri;

                    if (isCamera) {
                        selectedImageUri = mOutputFileUri;
                    } else {
                        selectedImageUri = result.getData();
                    }

                    mapPresenter.mDamagePhotos.add(selectedImageUri);

                    if (mDamagePhotosRecyclerView != null) {

                        if (mapPresenter.mDamagePhotos == null) {
                            mDamagePhotosRecyclerView.scrollToPosition(0);
                        } else {
                            // Scrolls to the photo just added, which is the last in the list.
                            mDamagePhotosRecyclerView.scrollToPosition(mapPresenter.mDamagePhotos.size() - 1);
                        }
                    }

                    if (_nonPhoto != null ) {
                        _nonPhoto.setVisibility(View.GONE);
                    }

                    if (_ButtonTakePhoto != null) {
                        // The label carries the running count; after the second photo it ends in
                        // "(2 из 3)".
                        _ButtonTakePhoto.setText(getString(R.string.take_photo_of_damages) + " (" + mapPresenter.mDamagePhotos.size() + " из 3)");
                    }

                    if (mDamagesPhotoRecyclerViewAdapter != null) {
                        mDamagesPhotoRecyclerViewAdapter.setDataSet(mapPresenter.mDamagePhotos);
                        mDamagesPhotoRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // This check runs whether or not VK handled the result. The inspection timer restarts for
        // any order. Only an order in the Inspect state also has its inspection condition reset
        // with an empty list first.
        if (requestCode == 111 && resultCode == RESULT_OK && sessionRepository.getUserData().getOrder() != null ) {

            if (sessionRepository.getUserData().getOrder().getState() == OrderState.Inspect){
                initInspectCondition(new ArrayList<>());
            }

            mapActivityKt.startInspectionTimer();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press without auto-repeat closes the topmost sheet, checked in this order: the
        // car sheet (unless a car is rented), then the fuel station sheet. During a rent the car
        // sheet is instead pinned expanded and made non-hideable.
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
                // Closing the fuel station sheet makes the car sheet hideable again.
                bottomSheetBehavior.setHideable(true);
                bottomSheetFuelStationBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            } else if (_IsRentCar) {
                bottomSheetBehavior.setHideable(false);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        // Any back press not consumed above brings up the home screen. This includes repeats and
        // the rented-car case.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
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

    @Override
    public boolean onNavigationItemSelected (@NonNull MenuItem item) {
        int id = item.getItemId ();

        // Item routing lives in CustomMenuModule. Its result tells NavigationView whether to show
        // the item as selected.
        return CustomMenuModule.clickMenuItem(this, id);
    }

    public void showRulesMenuDialog () {
        CustomMenuModule
                .showRulesMenuDialog(this);
    }

    public void openContacts (){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.help_menu_dialog_view, null);

        mapActivityKt.setupHelpDialogView(dialogView);
    }

    public void showHelpMenuDialog () {

        // The branding help link takes priority, then the fixed help page for anytime_kz, then the
        // contacts dialog.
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
}
