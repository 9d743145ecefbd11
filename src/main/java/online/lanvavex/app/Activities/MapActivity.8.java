package online.lanvavex.app.Activities;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.yandex.metrica.YandexMetrica;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import online.lanvavex.app.Analytics;
import online.lanvavex.app.DataModels.CarData;
import online.lanvavex.app.DataModels.CarTicketData;
import online.lanvavex.app.DataModels.OrderData;
import online.lanvavex.app.DataModels.RentReport;
import online.lanvavex.app.DataModels.TimeSpanStruct;
import online.lanvavex.app.DataModels.UserData;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.PersonalDataActivityLK;
import online.lanvavex.app.R;
import online.lanvavex.app.RateSelector.RateSelectDialogFragment;
import online.lanvavex.app.ServerConnectors.CarPerMinuteRateFetcher;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.Utils;
import online.lanvavex.app.carRejection.RejectCarDialog;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.presentation.activity.CarReportDialogFragment;
import online.lanvavex.app.presentation.presenter.MapPresenter;
import online.lanvavex.app.presentation.view.MapView;
import online.lanvavex.app.widgets.CarCard.CarCardView;
import online.lanvavex.app.widgets.DialogAndroidAlert;
import online.lanvavex.app.widgets.FuelIndicator;

/**
 * Main screen of the application
 */
public class MapActivity extends BaseLanvavexActivity implements MapView, NavigationView.OnNavigationItemSelectedListener, CarReportDialogFragment.CarReportInteractionListener, RateSelectDialogFragment.InteractionListener, RejectCarDialog.OnStartRentListener, RateSelectDialogFragment.OnBuyTicketListener {

    public MapPresenter mapPresenter;
    public SessionRepository sessionRepository;

    public BrandingInfo mBrandingInfo;

    public AnalyticAggregator mAnalyticAggregator;

    public CarCardView carCardView;

    private TextView mOverrunText;
    private CountDownTimer mFreeBookCountDownTimer;
    boolean isInspect;

    private SharedPreferences mSharedPreferencesInstance;

    private String bonus;

    // Car per minute rate fetching
    private CarPerMinuteRateFetcher _CarPerMinuteRateFetcher = null;

    // Text views to show rate
    private TextView _TextRate = null;
    private TextView _TextRateComment = null;
    private TextView _TextRateMeasure = null;

    // Fuel indicator
    private FuelIndicator mFuelIndicator = null;

    // Views to hide info under rate
    private LinearLayout _LayoutUnderRate = null;

    /**
     * Transition to personal account
     *
     * @param url to open
     */
    @Override
    public void showPersonalAccountPage(String url) {
        // Each of the three branding flags opens the same screen with the same extras.
        if (getResources().getBoolean(R.bool.anytime_kz)){
            Intent intent = new Intent(this, PersonalDataActivityLK.class);
            // "type" is 1 for users whose access level contains "Operator" and 0 for everyone
            // else.
            if (sessionRepository.getUserData().accessLevel.contains("Operator")){
                intent.putExtra("type", 1);
            }
            else{
                intent.putExtra("type", 0);
            }
            // Reports an active order whenever the user holds a car ticket.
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
                // An active car ticket takes priority over order and car rates, and the early
                // return also skips the currency-per-minute label at the end.
                TimeSpanStruct timeSpanStruct = carTicketData.getValidFor();
                int days = timeSpanStruct.getDays();
                int hours = timeSpanStruct.getHours();
                int min = timeSpanStruct.getMinutes();
                int sec = timeSpanStruct.getSeconds();

                // Shows the largest non-zero unit in the big field and the next unit in the label,
                // e.g. 1 day 5 h gives "1" and "days 5 h remaining"; under a minute only seconds
                // are shown.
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
                // Accepts a comma as the decimal separator, e.g. "12,50" parses as 12.5; any other
                // unparsable text lands in the catch below.
                float rateValue = Float.parseFloat(userData.getOrder().getRate().replace(",", "."));  // review rate value format
                // A whole value such as 12.0 is shown as "12"; 12.5 goes through currency_format
                // to keep its fraction.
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
            if (userData != null) {
                _CarPerMinuteRateFetcher.setRatesText(selectedCar.getId(), _TextRate, _TextRateComment, userData, brandingInfo);
            }
        } else {
            // The exception is thrown and caught only so it carries a stack trace; it is logged
            // with the user data as JSON, and the views keep their previous text.
            try {
                throw new IllegalArgumentException("CarData.id is empty!");
            } catch (Exception e) {
                Gson gson = new Gson();
                String userDataJson = gson.toJson(userData);
                mAnalyticAggregator.logException(e, "UserData: " + userDataJson);
            }
        }

        // Runs for both the order and the selected-car paths and overwrites the label with the
        // per-minute currency unit.
        _TextRateMeasure.setText(brandingInfo.getCurrencyMin());
    }

    /**
     * Show overrun when it's started
     *
     * @param orderData order data to get overrun text
     */
    @Override
    public void showOverrun(OrderData orderData, BrandingInfo brandingInfo) {
        // INVISIBLE rather than GONE keeps the space, so swapping the overrun text and the rate
        // details does not shift the layout.
        _LayoutUnderRate.setVisibility(View.INVISIBLE);
        mOverrunText.setVisibility(View.VISIBLE);

        String overrunText = orderData.getOverrunCost();
        mOverrunText.setText(getString(R.string.overrun_text, overrunText, brandingInfo.getI18n().getCurrencySymbol()));
    }

    @Override
    public void hideOverrun(BrandingInfo brandingInfo) {
        _LayoutUnderRate.setVisibility(View.VISIBLE);
        mOverrunText.setVisibility(View.INVISIBLE);
        // The text is reset to a zero amount so that a later show does not briefly display a stale
        // cost.
        mOverrunText.setText(getString(R.string.overrun_text, "0", brandingInfo.getCurrency()));
    }

    @Override
    public void hideFreeBookTimer(OrderData orderData) {
        Log.d("lanvavex", this.toString() + "Free book timer finished");
        // The title is reset only when a timer existed, so a repeated call leaves it unchanged.
        if (mFreeBookCountDownTimer != null) {
            mFreeBookCountDownTimer.cancel();
            mFreeBookCountDownTimer = null;
            setActionBarTitle(getString(R.string.order_total) + ": " + orderData.getTotalCost() + " " + mBrandingInfo.getCurrency() + "    " + getString(R.string.state) + ": " + Utils.getStringByName(this, "orderStateName" + orderData.getState(), ""));
        }
        if (carCardView != null && getResources().getBoolean(R.bool.use_timer_inside_sheet))
            carCardView.showTotalCost(true);
    }

    @Override
    public void showFreeBookTimer(OrderData orderData) {
        long countDown;
        // Both spellings of the inspect state use the free inspect allowance, and isInspect then
        // stops the card and title from showing a countdown.
        if (orderData.getState().name().equals("inspect") || orderData.getState().name().equals("Inspect")) {
            // Remaining seconds are the allowance minus the time already spent in this state, e.g.
            // 900 - 300 = 600.
            countDown = orderData.getFreeInspectSeconds() - orderData.getStateDuration();
            isInspect = true;
        } else {
            // Without an order allowance, the branding default is used as is, with no state
            // duration subtracted.
            if (orderData.getFreeBookSeconds() != null)
                countDown = orderData.getFreeBookSeconds() - orderData.getStateDuration();
            else
                countDown = mBrandingInfo.getSettings().getFreeBookSeconds();
        }
        // A one-element array lets the anonymous timer below update the text, since captured
        // locals must be effectively final.
        final String[] actionBarTimeText = {""};

        if (getResources().getBoolean(R.bool.use_timer_inside_sheet)) {
            // The previous timer is cancelled first so that two timers never tick into the same
            // card.
            if (mFreeBookCountDownTimer != null) {
                mFreeBookCountDownTimer.cancel();
                mFreeBookCountDownTimer = null;
            }
            // Seconds become milliseconds here; ticks come once a second, e.g. 600 gives a 600000
            // ms timer.
            mFreeBookCountDownTimer = new CountDownTimer(countDown * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("lanvavex", this.toString() + "Free book timer tick: " + millisUntilFinished);

                    // Integer division truncates, so 59999 ms shows as 59 s.
                    long timerVal = (millisUntilFinished / 1000);

                    if (isInspect == false) {
                        carCardView.updateTimer(timerVal);
                    }

                }

                // Only drops the reference; hideFreeBookTimer is not called in this mode.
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
            // Long waits show whole minutes without a timer, e.g. 600 / 60 = 10 min; the title
            // updates only when this method is called again.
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

                        // hideFreeBookTimer cancels and clears this timer and replaces the title
                        // with the order total and state.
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

    @Override
    public void updateCarFuelInfo(CarData vCar) {
        mapPresenter.onCarSelected(vCar, "updateCarFuelInfo");
        mFuelIndicator.setCarData(vCar);
    }


    @Override
    public void showOrderCompleteScreen(RentReport reportModel) {
        // Cars are refreshed before the report screen opens, so the map is current when the user
        // returns.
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
        Toast.makeText(MapActivity.this, message == null ? getString(R.string.please_try_again_later) : message, Toast.LENGTH_LONG).show();
    }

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
            // Unknown codes still show a generic toast, and an exception is built only to record
            // the bad code with a stack trace.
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

    @Override
    public void showCheckDocumentsDialog(CarData currentCar, String documentsUrl, String telegramSupportUser) {
        // The first-rent flag is stored in preferences, so "ride.firsttime" is reported at most
        // once per install and only when a car is given.
        if ((currentCar != null) && (!mSharedPreferencesInstance.getBoolean("first_rent", false))) {
            // Each analytics SDK is called only when its key resource is non-empty.
            if (!getString(R.string.yandex_metrics_key).isEmpty()) YandexMetrica.reportEvent("ride.firsttime");
            if (!getString(R.string.facebook_app_id).isEmpty()) AppEventsLogger.newLogger(this).logEvent("ride.firsttime");
            mSharedPreferencesInstance.edit().putBoolean("first_rent", true).apply();
        }

        String inspectDocumentsUrl = getResources().getString(R.string.inspect_check_documents_url);
        // A configured inspection URL replaces the dialog completely, and the method returns
        // without building it.
        if (!TextUtils.isEmpty(inspectDocumentsUrl)) {
            ShowUrlService.showUrl(this, inspectDocumentsUrl);
            return;
        }

        // noinspection all
        View checkDocumentsView = getLayoutInflater().inflate(R.layout.check_documents_dialog_layout, null);
        // Custom branding swaps in fixed HTML text and hides the image and contact button, so only
        // the OK button remains.
        if (getResources().getBoolean(R.bool.is_custom_documents)) {
            TextView textDocuments = checkDocumentsView.findViewById(R.id.message_documents);
            textDocuments.setText(Html.fromHtml("" + "<div style=\"line-height:18px;text-align:left;\" data-customstyle=\"yes\"><strong><span " + "data-redactor-tag=\"span\" style=\"font-size: 34px;\">Что проверяем?</span><br></strong><strong><br></strong>" + "<span style=\"font-size: 16px;\"><strong>В бардачке:</strong><br> 1) Документы (страховка, " + "техпаспорт, талон ТО)<br> 2) Топливная карта<br> <strong>В багажнике:</strong><br> " + "1) Детское кресло-бустер<br> 2) Запаска<br> 3) Сумка автомобилиста и<br> 4) Щетка+омывающая " + "жидкость (в зимний период)<br><br> Если чего-либо не хватает, пожалуйста, сообщите нам:<br> <strong><a " + "href=\"tel: +10005550100\" style=\"\" data-redactor-tag=\"a\">+10005550100</a></strong><br> <a href=\"mailto:support@carshare" + ".example\" style=\"\">support@carshare.example</a></span><br></div>"));
            checkDocumentsView.findViewById(R.id.documents_image).setVisibility(View.GONE);
            checkDocumentsView.findViewById(R.id.contact_us_button).setVisibility(View.GONE);
            checkDocumentsView.findViewById(R.id.ok_button).setBackgroundResource(R.color.colorPrimary);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so only the OK button closes it.
        builder.setCancelable(false);
        builder.setTitle(R.string.check_documents_dialog_title);
        builder.setView(checkDocumentsView);
        final AlertDialog dialog = builder.create();

        checkDocumentsView.findViewById(R.id.contact_us_button).setOnClickListener(view -> {
            final PackageManager pm = getPackageManager();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mBrandingInfo.getCompany().getEmail(), null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, (currentCar != null) ? String.format(getString(R.string.no_documents_email_subject), currentCar.getBrand() + " " + currentCar.getModel() + " " + currentCar.getRegNumber()) : String.format(getString(R.string.no_documents_email_subject), getString(R.string.enter_car_number_hint)));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.no_documents_email_text));
            // Email-only branding sends the mail intent directly, with no chooser.
            if (getResources().getBoolean(R.bool.onlyEmailDocuments)) {
                startActivity(emailIntent);
            } else {
                final String defaultPhoneNumber = getString(R.string.supportPhoneNumber);
                // Falls back to the phone number from resources when no branding info is loaded.
                String phoneNumber = "tel:" + (mBrandingInfo != null ? mBrandingInfo.getCompany().getPhoneNumber() : defaultPhoneNumber);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phoneNumber));

                List<Intent> intents = new ArrayList<>();
                List<ResolveInfo> emailIntents = pm.queryIntentActivities(emailIntent, 0);
                for (ResolveInfo resolveInfo : emailIntents) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent intent = new Intent(emailIntent);
                    // Each app is pinned to its own component so the chooser lists every mail and
                    // Telegram app as a separate entry.
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setPackage(packageName);
                    intents.add(intent);
                }

                Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + telegramSupportUser));
                List<ResolveInfo> telegramIntents = pm.queryIntentActivities(telegramIntent, 0);
                for (ResolveInfo resolveInfo : telegramIntents) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Intent intent = new Intent(telegramIntent);
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setPackage(packageName);
                    intents.add(intent);
                }
                // Dialing is the chooser's main intent; mail and Telegram apps are offered as
                // extra initial entries.
                Intent chooser = Intent.createChooser(callIntent, getString(R.string.contact_us));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                startActivity(chooser);
            }
        });

        checkDocumentsView.findViewById(R.id.ok_button).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(MapActivity.this, message == null ? getString(R.string.please_try_again_later) : message, Toast.LENGTH_LONG).show();
    }

}
