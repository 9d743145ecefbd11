package online.lanvavex.app.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import online.lanvavex.app.CustomMenuModule;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.FuelStationData;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.Zone;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.InspectCar.InspectCarFragment;
import online.lanvavex.app.Preferences;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.Utils;
import online.lanvavex.app.WebPageDialog.WebPageDialogFragment;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.FuelIndicator;
import online.lanvavex.app.widgets.map.AbstractMapView;

/**
 * Map screen and MapView for MapPresenter. It holds the car sheet, the fuel-station sheet, the
 * navigation drawer and the branding-dependent links.
 */
public class MapActivity extends BaseLanvavexActivity implements MapView,
	NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener,
	RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {

    public AbstractMapView mMapViewWidget;
    /**
     * While non-null, back presses are ignored.
     */
    private FuelStationData _SelectedFuelStation = null;
    public Button _ButtonBookTheCar = null;
    private Button _ButtonBeepHorn = null;

    public NestedScrollView _BottomSheetFuelStation = null;
    public BottomSheetBehavior bottomSheetBehavior;

    public ImageView mMapButtonNavigation;

    private TextView mCarInfoTextAddress = null;
    public LinearLayout _LayoutRentButtons = null;
    private LinearLayout _LayoutRates = null;
    private FuelIndicator mFuelIndicator = null;
    public CarCardView carCardView;

    private LinearLayout _LayoutUnderRate = null;

    public DrawerLayout _DrawerLayout = null;
    private TextView _TextToolBarTitle = null;
    private Toolbar _ToolBar = null;

    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private View mNavigationViewFooter;
    private SharedPreferences mSharedPreferencesInstance;

    public BrandingInfo mBrandingInfo;
    public MapPresenter mapPresenter;
    public SessionRepository sessionRepository;
    public MapActivityKt mapActivityKt;
    /**
     * Set when the agreement dialog is opened, so the same dialog is not opened twice.
     */
    public Boolean isOpenWebView;

    /**
     * Map tap handler. The car sheet closes and the presenter's selection is cleared only while
     * the sheet is hideable and still showing, so during a rent (non-hideable sheet) a tap changes
     * nothing there. The navigation button is hidden whenever there is no order, even if the sheet
     * was already hidden.
     */
    private void _lambda$setUpMap$41(Coordinates coordinates) {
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
     * Zone tap handler. The car sheet closes only if it is hideable, but during a rent it was made
     * non-hideable, so then the car selection is kept. When a rent is active the sheet is pinned
     * expanded and non-hideable again, keeping the rent controls visible. Bonus zones also show a
     * long toast.
     */
    private void _lambda$setUpMap$42(Zone zone) {
        //Now we hide the sheets
        if (bottomSheetBehavior.isHideable() && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mapPresenter.onCarSelected(null, "setOnZoneClickListener");
            mMapViewWidget.removeWalkRoute();
        }

        // BottomSheetBehavior.from returns the behavior already attached to the view's layout
        // params, so this changes the same sheet used elsewhere.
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

            // Window.setStatusBarColor exists only from API 21 (Lollipop).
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

        // With is_any_time, the toolbar shows only while something blocks renting: documents
        // needed, no bank card, negative balance, blocked, or not validated. Without user data its
        // visibility is left unchanged.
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

    public boolean _IsRentCar;

    /**
     * INVISIBLE rather than GONE keeps each view's space in the layout when the book button and
     * rent controls swap.
     */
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
     * showInspection picks the active-order layout, otherwise the booking layout. userData.orders
     * is read first, so userData and its order list must be non-null here. _IsRentCar is true with
     * at least one order, and the zone tap handler relies on it to keep the sheet pinned.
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
                // Month name in the default locale, cut to its first three letters. A ticket valid
                // until 5 March 09:07 gives "<ticket_until>: 5 Mar 09:07". %02d pads hours and
                // minutes, so 9 becomes "09".
                String monthString = new SimpleDateFormat("MMMM").format(validUntilDate).substring(0, 3);
                setActionBarTitle(
                    getString(R.string.ticket_until) + ": " + validUntilDate.getDate() + " " + monthString + " "
                        + String.format("%02d", validUntilDate.getHours()) + ":" + String.format("%02d", validUntilDate.getMinutes()));
            } else if (getResources().getBoolean(R.bool.show_total_cost_in_card_view)) {
                // Without the card view this returns before any title is set, so the previous
                // title stays.
                if (carCardView == null)
                    return;
                carCardView.updateTotalCost(userData.getOrder().getTotalCost() + " " + brandingInfo.getCurrency(),
                                            userData.getOrder().getRate() + " " + brandingInfo.getCurrencyMin());
                // The state label comes from the string resource named "orderStateName" followed
                // by the state value; state 2 looks up orderStateName2.
                setActionBarTitle(getString(R.string.state) + ": " + Utils
                    .getStringByName(this, "orderStateName" + userData.getOrder().getState(), ""));
            } else {
                setActionBarTitle(getString(R.string.order_total) + ": " + userData.getOrder().getTotalCost() + " "
                    + brandingInfo.getCurrency() + "    " + getString(R.string.state) + ": " + Utils
                    .getStringByName(this, "orderStateName" + userData.getOrder().getState(), ""));
            }
        } else { //Start rent state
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
     * The address is cleared first so a previous car's address never stays on screen while the
     * lookup runs or when it is skipped. Latitude -90 is treated as having no position.
     * Geocoder.getFromLocation blocks on I/O, so it runs on a separate thread and the text is set
     * back on the UI thread.
     */
    private void geocodeAddressOfCar(final CarData newCar) {
        mCarInfoTextAddress.setText("");
        if (newCar == null || newCar.getLat() == -90)
            return;
        new Thread(() -> _lambda$geocodeAddressOfCar$44(newCar)).start();
    }

    private void _lambda$geocodeAddressOfCar$44(CarData newCar) {
        try {
            Geocoder geocoder = new Geocoder(this);
            List<Address> list = geocoder.getFromLocation(newCar.getLat(), newCar.getLon(), 1);
            if (list.isEmpty())
                return;
            Address address = list.get(0);
            String subAddress = address.getSubThoroughfare();
            String subAddressName = address.getThoroughfare();
            // A missing house number becomes empty, and an unnamed street drops both parts. House
            // "12" on "Main St" gives "12 Main St"; a street without a number gives " Main St"; no
            // usable street gives a single space.
            if (address.getSubThoroughfare() == null)
                subAddress = "";
            //Without a street name the house number is dropped too
            if (address.getThoroughfare() == null || address.getThoroughfare().equals("Unnamed Road")) {
                subAddress = "";
                subAddressName = "";
            }
            String fullAddress = subAddress + " " + subAddressName;
            runOnUiThread(() -> _lambda$geocodeAddressOfCar$43(fullAddress));

        } catch (Exception ex) {
            // Geocoder reports an unreachable network or service as IOException; that case is
            // ignored, and everything else is logged.
            if(!(ex instanceof IOException))
                KotlinUtils.logException(ex);
        }
    }

    private void _lambda$geocodeAddressOfCar$43(String fullAddress) {
        try {
            mCarInfoTextAddress.setText(fullAddress);
        } catch (Exception ex) {
            Log.e("lanvavex", ex.getMessage());
        }
    }

    @Override
    public void disableNavigationMenu() {
        View infoUser = mNavigationView.findViewById(R.id.info_user);
        if(infoUser != null)
            infoUser.setVisibility(View.GONE);

        // The old items must be cleared first, because inflateMenu adds to whatever the menu
        // already holds.
        mNavigationView.getMenu().clear(); //clear old inflated items.
        mNavigationView.removeHeaderView(mNavigationView.getHeaderView(0));
        mNavigationView.inflateMenu(R.menu.preview_main_menu); //inflate new items
        mNavigationViewFooter.findViewById(R.id.footer_content).setVisibility(View.GONE);
    }

    @Override
    public void setupBrandingInfo(BrandingInfo brandingInfo) {
        if(carCardView != null && brandingInfo != null)
            carCardView.setBrandingInfo(brandingInfo);
        this.mBrandingInfo = brandingInfo;
        KotlinUtils.log("MapActivity.setupBrandingInfo " + brandingInfo);
        setXmlLicencePlate();

        mNavigationView.getMenu().findItem(R.id.nav_help);
        mNavigationView.getMenu().findItem(R.id.nav_contacts);

        // The agreement dialog opens only when the branding URL differs from the one stored under
        // "use_agreement". isOpenWebView stops repeated branding updates from stacking several
        // dialogs.
        if(brandingInfo.getLicenceAgreementUrl() != null && !brandingInfo.getLicenceAgreementUrl().isEmpty()) {
            if(!mSharedPreferencesInstance.getString("use_agreement", "").equals(brandingInfo.getLicenceAgreementUrl())) {
                if (!isOpenWebView) {
                    isOpenWebView = true;
                    WebPageDialogFragment.Companion_2.show(brandingInfo.getLicenceAgreementUrl(),getSupportFragmentManager(), null, true, mSharedPreferencesInstance);
                }
            }
        }

        // With a social-media block, a button is hidden when its link is empty or the literal text
        // "null". Otherwise it opens that link. Without the block, the url_* string resources are
        // used, and an empty resource hides the button. Visibility is only ever set to GONE here.
        if(mBrandingInfo != null) {
            if (mBrandingInfo.getSocialMedia() != null) {
                if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getVk())
                    || mBrandingInfo.getSocialMedia().getVk().equals("null")) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setVisibility(View.GONE);
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setOnClickListener(
                            v -> _lambda$setupBrandingInfo$45(v));
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getFb())
                        || mBrandingInfo.getSocialMedia().getFb().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn)
                                .setOnClickListener(v -> _lambda$setupBrandingInfo$46(v));
                    }
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getTelegram())
                        || mBrandingInfo.getSocialMedia().getTelegram().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn)
                                .setOnClickListener(v -> _lambda$setupBrandingInfo$47(v));
                    }
                }

                if (mBrandingInfo.getSocialMedia() != null) {
                    if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getInstagram())
                        || mBrandingInfo.getSocialMedia().getInstagram().equals("null")) {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn).setVisibility(View.GONE);
                    } else {
                        _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn)
                                .setOnClickListener(v -> _lambda$setupBrandingInfo$48(v));
                    }
                }

            } else {
                if (!getString(R.string.url_vk).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn)
                            .setOnClickListener(v -> _lambda$setupBrandingInfo$49(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.vk_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_fb).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn)
                            .setOnClickListener(v -> _lambda$setupBrandingInfo$50(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.fb_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_telegram).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn)
                            .setOnClickListener(v -> _lambda$setupBrandingInfo$51(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.telegram_btn).setVisibility(View.GONE);
                }

                if (!getString(R.string.url_instagram).isEmpty()) {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn)
                            .setOnClickListener(v -> _lambda$setupBrandingInfo$52(v));
                } else {
                    _DrawerLayout.findViewById(R.id.footer_view).findViewById(R.id.instagram_btn).setVisibility(View.GONE);
                }
            }
        }

        CustomMenuModule.hideUnavailableItems(this, brandingInfo);
        mapActivityKt.setBrandingInfo(brandingInfo);
    }

    /**
     * mBrandingInfo is read at click time, so a later branding update changes the target without
     * rewiring. An empty branding link falls back to the url_vk resource. The other branding
     * handlers below follow the same rule.
     */
    private void _lambda$setupBrandingInfo$45(View v) {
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

    private void _lambda$setupBrandingInfo$46(View v) {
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

    private void _lambda$setupBrandingInfo$47(View v) {
        if (TextUtils.isEmpty(mBrandingInfo.getSocialMedia().getTelegram())) {
            if (!getString(R.string.url_telegram).isEmpty())
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_telegram))));
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mBrandingInfo.getSocialMedia().getTelegram())));
        }
    }

    private void _lambda$setupBrandingInfo$48(View v) {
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
     * The resource-backed handlers. This one checks for an empty URL again, while the next three
     * rely on the emptiness check done when the button was wired.
     */
    private void _lambda$setupBrandingInfo$49(View v) {
        if (!getString(R.string.url_vk).isEmpty())
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_vk)))
            );
    }

    private void _lambda$setupBrandingInfo$50(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_fb)))
        );
    }

    private void _lambda$setupBrandingInfo$51(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_telegram)))
        );
    }

    private void _lambda$setupBrandingInfo$52(View v) {
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_instagram)))
        );
    }

    /**
     * super is never called, so back never finishes this activity. With a fuel station or a car
     * selected it does nothing. Otherwise it launches the home screen like the Home key, and
     * NEW_TASK is needed to start that activity outside this task.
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
     * The inspection start is stored in seconds, so 12,345,678 ms becomes 12,345. It is saved
     * before the timer starts and before the inspection screen opens.
     */
    @Override
    public void showRatePickDialog() {
        final long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

        Preferences.INSTANCE.setTimerInspect(currentTime);

        mapActivityKt.startInspectionTimer();

        InspectCarFragment.show(getSupportFragmentManager(), () -> _lambda$showRatePickDialog$53(), sessionRepository);
    }


}
