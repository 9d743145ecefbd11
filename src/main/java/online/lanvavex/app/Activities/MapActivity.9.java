package online.lanvavex.app.Activities;
import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.arellomobile.mvp.MvpDelegate;
import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.yandex.metrica.YandexMetrica;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.CarCondition;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.DataModels.Global;
import online.lanvavex.app.DataModels.MagicButton;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.ExistingDamage.ExistingDamageDialogFragment;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.carBluetooth.CarBluetoothControlUtil;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.activity.PinActivity;
import online.lanvavex.app.presentation.activity.RefuelingActivity;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.presenter.MapPresenterKt;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.widgets.CarBluetoothControlButton;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.RoundedProgressDialog;
import online.lanvavex.app.widgets.map.AbstractMapView;
import online.lanvavex.app.widgets.map.model.Route;

/**
 * Main map screen and the view side of MapPresenter. It also hosts the photo adapter used by the
 * car report dialog and answers the rate-selection and car-rejection dialogs.
 */
public class MapActivity extends BaseLanvavexActivity implements MapView,
        NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener,
        RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {

    private MvpDelegate<? extends MapActivity> mMvpDelegate;

    private RoundedProgressDialog mLoadingDialog;
    private NavigationView mNavigationView;

    public List<String> _CarsFilter = new ArrayList<>();

    private static double _Zoom = 8.0d;

    public CarBluetoothControlButton mAlertBluetoothButton;
    private Button _ButtonOpenCloseCar = null;

    public SessionRepository sessionRepository;

    public BottomSheetBehavior bottomSheetBehavior;
    public CarCardView carCardView;
    public BrandingInfo mBrandingInfo;
    private ExistingDamageDialogFragment existingDamageDialogFragment;
    private RateSelectDialogFragment rateSelectDialogFragment;
    private View viewPersonalTariffLine;
    private ConstraintLayout tariffsContainer;
    private TextView textViewPersonalTariff;
    private TextView textViewCorporateTariff;
    private View viewCorporateTariffLine;
    private CardView mCallTaxiCard;

    public AbstractMapView mMapViewWidget;

    public Map<String, CarData> carDataList;
    public MapActivityKt mapActivityKt;
    public boolean _IsRentCar;
    private final Object _Locker;
    public List<String> newArray;
    public BehaviorRelay<Integer> carFilterCount;

    public int maxFinishRentPhotos;
    private ImageView imageViewInsuranceButton;
    private ImageView imageViewInfoButton;
    private Button functionalSquareButton;

    @Override
    public void showLoading(boolean isProgressVisible) {
        // The dialog is shown in both branches; the resource flag only adds the button text update
        // on top of it.
        if (getResources().getBoolean(R.bool.show_loading_button)) {
            showLoadingButton(isProgressVisible);
            showLoadingDialog(isProgressVisible);
        } else {
            showLoadingDialog(isProgressVisible);
        }
    }

    @Override
    public void showLoadingDialog(boolean isProgressVisible) {
        if (isProgressVisible) {
            Log.i("lanvavex", "Show loading");
            // One dialog is created lazily and reused, and it is only configured and shown when
            // not already visible, so repeated calls do not stack dialogs.
            if (mLoadingDialog == null) {
                mLoadingDialog = new RoundedProgressDialog(this);
            }
            if (!mLoadingDialog.isShowing()) {
                if (getResources().getBoolean(R.bool.showPromoWhileProcessingOperation)) {
                    mLoadingDialog.setTitle(getString(R.string.processing_request));
                    // Bold and 1.1x size are applied over the whole promo text.
                    Spannable spannable = new SpannableString(getString(R.string.invite_friend_by_promo));
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(1.1f), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mLoadingDialog.setMessage(spannable);
                } else {
                    mLoadingDialog.setMessage(getString(R.string.processing_request));
                }
                // Not cancelable, so the user cannot dismiss it with Back while a request is
                // running.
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

    private void showLoadingButton(boolean isProgressVisible) {
        // The click listener is cleared on every call, both show and hide, so the button stays
        // inert until other code sets a listener again.
        if (functionalSquareButton != null) {
            functionalSquareButton.setOnClickListener(null);
        }

        // The text only changes while progress is visible and an order state exists; hiding leaves
        // the text as it was.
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

    @Override
    public void showTechMenu(boolean isAdmin) {
        // Promo is hidden first so it stays hidden unless the checks below allow it.
        MenuItem navPromo = mNavigationView.getMenu().findItem(R.id.nav_promo);
        if (navPromo != null) {
            navPromo.setVisible(false);
        }

        if (navPromo != null) {
            boolean isShowPromo = getResources().getBoolean(R.bool.is_show_promo);
            // With branding info, promo is shown only if a bonus is non-zero. Percent mode looks
            // at the friends percent or the signup bonus; fixed mode looks at the friends bonus or
            // the signup bonus. Without branding info, the resource flag alone decides.
            if (isShowPromo && mBrandingInfo != null) {
                isShowPromo = (mBrandingInfo.getBonuses().getUsePercentsForFriendsBonus()
                        && (mBrandingInfo.getBonuses().getPercentForFriendsBonus() != 0 || mBrandingInfo.getBonuses().getSignupBonus() != 0))
                        || (!mBrandingInfo.getBonuses().getUsePercentsForFriendsBonus()
                        && (mBrandingInfo.getBonuses().getFriendsBonus() != 0 || mBrandingInfo.getBonuses().getSignupBonus() != 0));
            }

            navPromo.setVisible(isShowPromo);
        }


        // Logout is always hidden from this menu.
        MenuItem navLogout = mNavigationView.getMenu().findItem(R.id.nav_logout);
        if (navLogout != null) {
            navLogout.setVisible(false);
        }
    }

    @Override
    public void enableBetaFunctions(boolean isBeta) {
        Log.d("lanvavex", "Beta functions " + (isBeta ? "enabled" : "disabled"));
    }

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

    @Override
    public void focusRoute(List<Coordinates> bounds) {
        final View sheet = findViewById(R.id.frameLayout2);
        // The sheet height is passed so the route is framed above the bottom sheet. Before layout
        // this height is 0.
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

    @Override
    public void setMapZoom(float zoomLevel) {
        // The level is kept in a static field shared by all instances, while the camera moves to
        // the STREETS preset.
        _Zoom = zoomLevel;
        mMapViewWidget.zoomCamera(AbstractMapView.ZoomLevel.STREETS);
        Log.d("lanvavex", "Set zoom level");
    }

    @Override
    public void setBluetoothControlState(int currentState) {
        // State 0 removes the Bluetooth icon; any other state shows it.
        showBluetoothIndicator(currentState != 0);
        if (mAlertBluetoothButton != null) {
            mAlertBluetoothButton.setState(currentState);
        }
    }

    @Override
    public void showCarBluetoothError(int resultCode) {
        CarBluetoothControlUtil.showCarBluetoothError(this, resultCode);
    }

    @Override
    public void requestBluetoothPermission() {
        final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only coarse location is checked for a rationale; both fine and coarse are requested
        // together.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
            CarBluetoothControlUtil.showBluetoothPermissionRationaleDialog(this, (dialog, which) -> requestLocationPermission(permissions));
        } else {
            requestLocationPermission(permissions);
        }
    }

    private void requestLocationPermission(String[] permissions) {
        // Results come back with request code 2.
        ActivityCompat.requestPermissions(this, permissions, 2);
    }

    private void showBluetoothIndicator(boolean isEnabled) {
        if (isEnabled) {
            final VectorDrawableCompat bluetoothIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_bluetooth, getTheme());
            // The icon goes in the left drawable slot; _ButtonOpenCloseCar must already be set.
            _ButtonOpenCloseCar.setCompoundDrawablesWithIntrinsicBounds(bluetoothIcon, null, null, null);
        } else {
            _ButtonOpenCloseCar.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void requestEnableLocation() {
        CarBluetoothControlUtil.requestEnableLocation(this);
    }

    private MvpDelegate getMvpDelegate() {
        if (mMvpDelegate == null) {
            mMvpDelegate = new MvpDelegate<>(this);
        }
        return mMvpDelegate;
    }

    @Override
    public void setCarProblems(CarCondition carCondition, List<Uri> photoUris) {
        // These values are written straight into presenter fields.
        mapPresenter.mDamagePhotos = photoUris;
        mapPresenter.mCarCondition = carCondition;
    }

    public MapPresenter mapPresenter;

    @Override
    public void onRateSelected(String tariffId) {
        mapPresenter.onRatePicked(tariffId);
    }

    @Override
    public void showCarsWithFilters(List<String> vehiclesId) {
        // A copy is kept, so later changes to the caller's list do not affect the stored filter.
        _CarsFilter = new ArrayList<>(vehiclesId);

        newArray = new ArrayList<>();

        // Counting and marker drawing run under _Locker, so the drawn markers match the count that
        // was reported.
        synchronized (_Locker) {
            int carsCountInFilter = 0;

            for (String carId : vehiclesId) {
                CarData carData = carDataList.get(carId);
                // Ids missing from carDataList or not checked are dropped. Each kept entry adds
                // its getCount(), so one id can stand for several cars.
                if (carData != null && carData.isChecked()) {
                    carsCountInFilter += carData.getCount();
                    newArray.add(carId);
                }
            }

            //сообщаем количество отображаемых машин
            carFilterCount.accept(carsCountInFilter);

            mMapViewWidget.drawCarMarkers(mapActivityKt.getCarDatasRelay().getValue(), newArray, _IsRentCar);
        }

        // The filter counts as active when fewer ids survive than carDataList holds. For example,
        // 3 of 5 entries gives alpha 1.0; all 5 gives the dimmed alpha.
        final boolean isFilterSelected = newArray.size() != carDataList.size();
        float alpha = isFilterSelected ? 1.0F : 0.7019608F;
        findViewById(R.id.button_filters).setAlpha(alpha);
    }


    /**
     * Shows the taken photos followed by camera slots. Slots below minCount carry an asterisk.
     * removePhotoCallback must be set before a camera slot or delete button is tapped.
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
                // The position is stored in the tag with a 1200 offset and read back when clicked,
                // so the handler uses the index from the latest bind rather than a captured one.
                holder.mImageRemovePhoto.setTag(position + 1200);
                holder.mImageRemovePhoto.setOnClickListener(v -> {
                    deleteItem((int) v.getTag() - 1200);
                });
                holder.photoDialogAsterisk.setVisibility(View.GONE);
            } else {
                holder.mImageView.setImageResource(R.drawable.ic_photo_camera_white_24dp);
                holder.mImageView.setScaleType(ImageView.ScaleType.CENTER);
                holder.mImageRemovePhoto.setVisibility(View.GONE);

                holder.mImageView.setOnClickListener(v -> {
                    removePhotoCallback.takePhoto();
                });

                // A camera slot at an index below minCount marks a required photo.
                if (position >= minCount) {
                    holder.photoDialogAsterisk.setVisibility(View.GONE);
                } else {
                    holder.photoDialogAsterisk.setVisibility(View.VISIBLE);
                }
            }
        }

        private void deleteItem(int position) {
            // An index equal to the list size would be a camera slot, so it is skipped.
            if (position != mDamagePhotos.size()) {
                mDamagePhotos.remove(position);
                notifyItemRemoved(position);
                // Rebinding the following items refreshes their tags to the shifted positions.
                // Without it, later deletes would remove the wrong photo.
                notifyItemRangeChanged(position, mDamagePhotos.size());
                removePhotoCallback.removePhoto(position);
            }
        }


        @Override
        public int getItemCount() {
            // Once the maximum is reached, no camera slot is shown. Otherwise there is one
            // trailing camera slot, padded up to minCount. For example, minCount 3 with 1 photo
            // gives 3 items; minCount 3 with 4 photos gives 5.
            if (mDamagePhotos.size() == maxFinishRentPhotos) {
                return maxFinishRentPhotos;
            } else {
                return Math.max(minCount, mDamagePhotos.size() + 1);
            }
        }

        void setDataSet(List<Uri> photoUriList) {
            // This stores the caller's list reference, so both sides see the same list.
            this.mDamagePhotos = photoUriList;
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView mImageView;
            ImageView mImageRemovePhoto;
            TextView photoDialogAsterisk;

            PhotoViewHolder(View itemView) {
                super(itemView);
                mImageView = (ImageView) itemView.findViewById(R.id.imageViewPhoto);
                mImageRemovePhoto = (ImageView) itemView.findViewById(R.id.button_delete_photo);
                photoDialogAsterisk = (TextView) itemView.findViewById(R.id.photoDialogAsterisk);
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

    @Override
    public void buyTicket() {
        // The chronometer is stopped before user data is refreshed after the purchase.
        carCardView.stopChronometer();
        mapPresenter.refreshUserData();
    }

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
            // bookingNumber is inserted without quotes, so the payload parses as JSON only when it
            // is numeric.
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

    @Override
    public void showPinScreen(String carId) {
        final Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra("pin", carId);
        // The car id travels under the "pin" extra; the result arrives with request code 111.
        startActivityForResult(intent, 111);
    }

    @Override
    public void onAfterFinishRent() {
        // The sheet is only hidden when no order remains. It must be made hideable first, because
        // a non-hideable sheet does not accept STATE_HIDDEN.
        if(!sessionRepository.hasOrder()) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void onAfterStartRent() {
        if(rateSelectDialogFragment != null)
            rateSelectDialogFragment.dismiss();

        if(existingDamageDialogFragment != null)
            existingDamageDialogFragment.dismiss();

        // While renting, the sheet is locked open and cannot be swiped away.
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

    @Override
    public void displayInfoButton(MagicButton magicButton) {
        imageViewInfoButton.setVisibility(View.VISIBLE);

        String iconUrl = magicButton.getIconUrl();
        // If the icon URL fails to load, the bundled info_button drawable is shown instead.
        Glide.with(this).load(iconUrl).error(R.drawable.info_button).into(imageViewInfoButton);

        final String popupUrl = magicButton.getPopupUrl();
        // The popup URL is captured now; a later call to this method replaces the listener.
        imageViewInfoButton.setOnClickListener(view -> ShowUrlService.showUrl(this, popupUrl));
    }

    @Override
    public void hideInfoButton() {
        imageViewInfoButton.setVisibility(View.GONE);
    }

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
     * Exactly one tariff is highlighted: black text plus its underline, with the other grey and
     * its underline hidden.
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
