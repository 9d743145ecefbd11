/*
 * Shows the signed-in user's account screen: bonus balance, name and contact fields, selected
 * region, rate multiplier switches, links to cards, trips and vouchers, logout, and an inline
 * password-change form. onCreate builds the fixed parts and wires every listener, and onStart
 * calls the presenter's onAttach. The overridden view methods below are how the presenter updates
 * the widgets: filling personal data, switching the password form, showing errors and leaving the
 * session. The password form swaps between two ConstraintSet snapshots of one container. The rate
 * switches share the activity's single loading dialog while a setMultiplier request is pending.
 */
package online.lanvavex.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Set;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;

import online.lanvavex.app.Activities.LoadingActivity;
import online.lanvavex.app.Activities.TechActivity;
import online.lanvavex.app.DataModels.Country;
import online.lanvavex.app.DataModels.Location;
import online.lanvavex.app.DataModels.PersonalData;
import online.lanvavex.app.DataModels.RateMultiplier;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.location.LocationFragment;
import online.lanvavex.app.presentation.activity.BankCardsActivity;
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity;
import online.lanvavex.app.presentation.activity.DialogSelect;
import online.lanvavex.app.presentation.activity.MyTripsActivity;
import online.lanvavex.app.presentation.activity.VoucherActivity;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.PersonalDataPresenterLK;
import online.lanvavex.app.presentation.view.PersonalDataViewLK;
import online.lanvavex.app.widgets.RoundedProgressDialog;

public class PersonalDataActivityLK extends BaseLanvavexMvpActivity implements PersonalDataViewLK {

    /**
     * Supplied to the MVP library by providePersonalDataPresenter.
     */
    @InjectPresenter
    PersonalDataPresenterLK mPersonalDataPresenter;

    private AnalyticAggregator mAnalyticAggregator;

    private TextView mSurnameText;
    private TextView mNameText;
    private TextView mPatronymicText;
    private TextView mEmailText;
    private TextView mPhoneText;

    private TextView mChangePasswordButton;
    private TextInputLayout mNewPasswordInputLayout;
    private TextInputLayout mPasswordConfirmationInputLayout;
    private EditText mNewPasswordField;
    private EditText mPasswordConfirmationField;

    private ConstraintLayout mChangePasswordContainer;
    /**
     * Two snapshots of the password container: the layout as inflated, and a copy with both
     * password inputs forced visible. showPasswordChangingState applies one or the other.
     */
    private ConstraintSet mPasswordDefaultConstraintState;
    private ConstraintSet mPasswordChangingConstraintSet;

    private NestedScrollView mNestedScrollView;

    @ProvidePresenter
    PersonalDataPresenterLK providePersonalDataPresenter() {
        // Taken from the session component, so the presenter belongs to the current user session.
        return Injector.getInstance().provideSessionComponent().getPersonalDataPresenterLK();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity asks to abort, the layout is never inflated and none of the
        // widget fields below are assigned.
        if (shouldAbort()) {
            return;
        }
        setContentView(R.layout.activity_personal_data_lk);

        TextView bonusesTextView = findViewById(R.id.bonuses_text_view);
        BrandingInfo brandingInfo = mPersonalDataPresenter.getBranding();
        String bonuseText = mPersonalDataPresenter.getUserData().customersBalance;
        // The balance gets the branding currency symbol only when branding exists and its symbol
        // is non-empty; otherwise it gets the bonuses_symbol string. For example, balance "120"
        // with symbol "€" shows "120 €".
        if (brandingInfo != null){
            if (!brandingInfo.getI18n().getCurrencySymbol().isEmpty())
                bonusesTextView.setText(bonuseText + " " + brandingInfo.getI18n().getCurrencySymbol());
            else
                bonusesTextView.setText(bonuseText + " " + getString(R.string.bonuses_symbol));
        }
        else
            bonusesTextView.setText(bonuseText + " " + getString(R.string.bonuses_symbol));


        mAnalyticAggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();

        // A missing "type" extra counts as 0, which hides the logout, password-change and
        // tech-menu cards further down.
        int type = getIntent().getIntExtra("type", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSurnameText = findViewById(R.id.surname_text);
        mNameText = findViewById(R.id.name_text);
        mPatronymicText = findViewById(R.id.patronymic_text);
        mEmailText = findViewById(R.id.email_text);
        mPhoneText = findViewById(R.id.phone_text);

        TextView titleRegion = findViewById(R.id.region_title);
        TextView textRegion = findViewById(R.id.region_change);
        findViewById(R.id.region_container).setOnClickListener(v -> LocationFragment.Companion.show(getSupportFragmentManager(),
                true,
                null));

        if (Constants.isUseRegionSelection) {
            // The country comes from the "Prefs" preferences, defaulting to empty, and the city
            // comes from Preferences. If nothing matches, nameCity stays empty and only the label
            // text is shown.
            String countryCode = getApplicationContext().getSharedPreferences("Prefs", MODE_PRIVATE).getString("country", "");
            String cityCode = Preferences.INSTANCE.getCity();
            String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
            // City name in the device language, falling back to English
            String nameCity = "";
            // Finds the country by id, then the location by id, then the first name key contained
            // in the device language code, for example language "ru" matching key "ru". The break
            // leaves only the language loop, so the outer loops keep scanning.
            for (Country entry : Constants.countries) {
                if (entry.getId().equals(countryCode)) {
                    for (Location locationEntry : entry.getLocations()) {
                        if (locationEntry.getId().equals(cityCode)) {
                            Set<String> langCountry = locationEntry.getName().keySet();
                            for (String lang : langCountry) {
                                if (language.contains(lang)) {
                                    nameCity = locationEntry.getName().get(lang);
                                    break;
                                }
                            }

                            // The English entry is used when no language key matched or the
                            // matched name was empty.
                            if (TextUtils.isEmpty(nameCity)) {
                                nameCity = locationEntry.getName().get("en");
                            }
                        }
                    }
                }
            }
            // Colons are removed from the title, and the city is appended to the existing region
            // text after a space.
            titleRegion.setText(titleRegion.getText().toString().replace(":",""));
            textRegion.setText(textRegion.getText().toString() + " " + nameCity);
        }
        else {
            // Without region selection, the clickable row and both labels are all hidden.
            findViewById(R.id.region_container).setVisibility(View.GONE);
            titleRegion.setVisibility(View.GONE);
            textRegion.setVisibility(View.GONE);
        }

        if (type == 0) {
            findViewById(R.id.logout_card).setVisibility(View.GONE);
            findViewById(R.id.change_password_card).setVisibility(View.GONE);
            findViewById(R.id.techmenu_card).setVisibility(View.GONE);
        }
        // The config is read through a presenter obtained straight from the injector, not through
        // the bound mPersonalDataPresenter field.
        if (!providePersonalDataPresenter().getConfigRepository().getShowSendLog()) {
            findViewById(R.id.button_send_log).setVisibility(View.GONE);
        }

        findViewById(R.id.open_banck_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PersonalDataActivityLK.this, BankCardsActivity.class));
            }
        });
        findViewById(R.id.open_trips).setOnClickListener(v -> {
            startActivity(new Intent(PersonalDataActivityLK.this, MyTripsActivity.class));
        });
        findViewById(R.id.open_promo).setOnClickListener(v -> {
            startActivity(new Intent(PersonalDataActivityLK.this, VoucherActivity.class));
        });
        // Logout is delegated to the presenter first. A "logout" analytics event with an empty
        // "success" value is then logged, but only when the aggregator was provided.
        findViewById(R.id.btn_exit).setOnClickListener(v -> {
            mPersonalDataPresenter.logout();
            if (mAnalyticAggregator != null) {
                Bundle bundle = new Bundle();
                bundle.putString("success", "");
                mAnalyticAggregator.logEvent("logout", bundle);
            }
        });
        findViewById(R.id.open_tech_menu).setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), TechActivity.class)));

        // A missing extra counts as false. When true, every rate switch is disabled and a status
        // label is shown instead; tapping the label only shows a toast.
        boolean isActiveOrder = getIntent().getBooleanExtra("is_active_order", false);

        List<RateMultiplier> rates = mPersonalDataPresenter.getRatesMultipliers();
        LinearLayout linearLayout = findViewById(R.id.linear_personal_rates);
        // One rate_multiplier row is inflated per rate and added to linear_personal_rates. A null
        // or empty list leaves the container empty.
        if (rates != null && rates.size() > 0) {
            for (RateMultiplier rate : rates) {
                View view = getLayoutInflater().inflate(R.layout.rate_multiplier, linearLayout, false);
                TextView enebledTextView = view.findViewById(R.id.enabledTextView);
                Switch rateSwitch = view.findViewById(R.id.switch_rate);
                if (isActiveOrder) {
                    rateSwitch.setEnabled(false);
                    if (rate.active) enebledTextView.setText(getString(R.string.enebled_title));
                    else enebledTextView.setText(getString(R.string.turned_off_title));
                    enebledTextView.setOnClickListener(v -> {
                        Toast.makeText(getApplicationContext(), getString(R.string.cannot_switch), Toast.LENGTH_LONG).show();
                    });
                }
                else
                    enebledTextView.setVisibility(View.GONE);
                // The switch starts at rate.active. A click toggles it on screen before the
                // confirmation dialog opens, so both dialog outcomes must put the switch into a
                // consistent state.
                rateSwitch.setChecked(rate.active);
                rateSwitch.setText(rate.displayName);
                TextView textView = view.findViewById(R.id.textView_description);
                textView.setText(rate.description);
                linearLayout.addView(view);
                // Confirming sends the request, and Cancel sets the switch back to the stored
                // rate.active.
                rateSwitch.setOnClickListener(v -> {
                    DialogSelect.getDialogAlertAndroid(
                            rate.displayName,
                            getString(R.string.yes),
                            getString(R.string.no), new DialogSelect.DelegateDialogAndroid() {
                                @Override
                                public void Success() {
                                    showLoading(true);
                                    // Sends the opposite of the stored state, so active true sends
                                    // false. rate.active itself changes only in onSuccess, once
                                    // the server has accepted it.
                                    mPersonalDataPresenter.setMultiplier(rate.id, !rate.active, new PersonalDataPresenterLK.MultiplierCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            // Callbacks are posted to the UI thread because they
                                            // touch the dialog and the switch.
                                            runOnUiThread(() -> {
                                                showLoading(false);
                                                rate.active = !rate.active;
                                            });
                                        }

                                        @Override
                                        public void onFail(String message) {
                                            runOnUiThread(() -> {
                                                showLoading(false);
                                                // Inverts the switch's current state, which undoes
                                                // the toggle made by the user's click.
                                                rateSwitch.setChecked(!rateSwitch.isChecked());
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void Cancel() {
                                    rateSwitch.setChecked(rate.active);
                                }
                            }, rate.active).show(getFragmentManager(), "sd");
                });
            }
        }

        mNewPasswordInputLayout = findViewById(R.id.new_password_inputLayout);
        mPasswordConfirmationInputLayout = findViewById(R.id.password_confirmation_layout);

        mNewPasswordField = findViewById(R.id.new_password_field);
        // Each keystroke passes the full text to the presenter and clears any error shown on the
        // layout. This is how errors from showPasswordChangeError disappear once the user edits
        // the field.
        mNewPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPersonalDataPresenter.onNewPasswordChanged(s.toString());
                mNewPasswordInputLayout.setErrorEnabled(false);
                mNewPasswordInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordConfirmationField = findViewById(R.id.password_confirmation_field);
        // Same behaviour for the confirmation field: the text goes to the presenter and the error
        // is cleared.
        mPasswordConfirmationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPersonalDataPresenter.onPasswordConfirmationChanged(s.toString());
                mPasswordConfirmationInputLayout.setErrorEnabled(false);
                mPasswordConfirmationInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mChangePasswordButton = findViewById(R.id.change_password_title);
        // This is the initial click behaviour. showPasswordChangingState later swaps it, so the
        // same button both starts and confirms a change.
        mChangePasswordButton.setOnClickListener(v -> mPersonalDataPresenter.onStartPasswordChangingClick());

        mChangePasswordContainer = findViewById(R.id.change_password_container);

        mPasswordDefaultConstraintState = new ConstraintSet();
        // The default snapshot must be cloned before either set is applied, so it records the
        // layout exactly as inflated.
        mPasswordDefaultConstraintState.clone(mChangePasswordContainer);

        mPasswordChangingConstraintSet = new ConstraintSet();
        // Same layout as the default snapshot, except that both password input layouts are set to
        // VISIBLE.
        mPasswordChangingConstraintSet.clone(mChangePasswordContainer);
        mPasswordChangingConstraintSet.setVisibility(R.id.new_password_inputLayout, View.VISIBLE);
        mPasswordChangingConstraintSet.setVisibility(R.id.password_confirmation_layout, View.VISIBLE);
        PersonalDataUtils.INSTANCE.setupSystemLog(PersonalDataActivityLK.this, findViewById(R.id.personalDataSystemLog));

        // Resource booleans decide which optional fields and cards appear.
        mPatronymicText.setVisibility(getResources().getBoolean(R.bool.personalShowPatronymic) ? View.VISIBLE : View.GONE);
        findViewById(R.id.discount_card).setVisibility(getResources().getBoolean(R.bool.personalShowDiscount) ? View.VISIBLE : View.GONE);
        findViewById(R.id.region_card).setVisibility(getResources().getBoolean(R.bool.personalShowRegion) ? View.VISIBLE : View.GONE);
        // Background resource 0 removes the avatar's background.
        if (getResources().getBoolean(R.bool.hidePersonalAvatarGray))
            findViewById(R.id.personalDataAvatar).setBackgroundResource(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including when the user comes back from one of the screens opened
        // here.
        mPersonalDataPresenter.onAttach();
    }

    @Override
    public void setupInput(String newPassword, String passwordConfirmation) {
        // setText fires the TextWatchers, which pass the values back to the presenter and clear
        // the field errors.
        mNewPasswordField.setText(newPassword);
        mPasswordConfirmationField.setText(passwordConfirmation);
    }

    @Override
    public void showPersonalData(PersonalData personalData) {
        // The patronymic is converted as well even when hidden. toUpperCase uses the default
        // locale.
        if (getResources().getBoolean(R.bool.uppercasePersonal)) {
            mNameText.setText(personalData.mName.toUpperCase());
            mSurnameText.setText(personalData.mSurname.toUpperCase());
            mPatronymicText.setText(personalData.mPatronymic.toUpperCase());
        } else {
            mNameText.setText(personalData.mName);
            mSurnameText.setText(personalData.mSurname);
            mPatronymicText.setText(personalData.mPatronymic);
        }
        mEmailText.setText(personalData.mEmail);
        mPhoneText.setText(personalData.mMobilePhoneNumber);
    }

    @Override
    public void showPasswordChangingState(boolean isChangingState) {
        // Both branches start a delayed transition before applying a set, so the change animates.
        // Each branch also replaces the button label and its click listener. Only entering the
        // changing state scrolls down.
        if (isChangingState) {
            TransitionManager.beginDelayedTransition(mChangePasswordContainer);
            mChangePasswordButton.setText(R.string.confirm_change_password_button_label);
            mPasswordChangingConstraintSet.applyTo(mChangePasswordContainer);
            mChangePasswordButton.setOnClickListener(v -> mPersonalDataPresenter.onConfirmPasswordChangeClick());
            scrollToBottom();
        } else {
            TransitionManager.beginDelayedTransition(mChangePasswordContainer);
            mChangePasswordButton.setText(R.string.change_password_button_label);
            mPasswordDefaultConstraintState.applyTo(mChangePasswordContainer);
            mChangePasswordButton.setOnClickListener(v -> mPersonalDataPresenter.onStartPasswordChangingClick());
        }
    }

    private void scrollToBottom() {
        // The view is looked up on each call. The 200 ms delay gives the transition and layout
        // time to show the new fields before scrolling to the bottom.
        mNestedScrollView = findViewById(R.id.scroll_container);

        mNestedScrollView.postDelayed(() -> {
            mNestedScrollView.fullScroll(View.FOCUS_DOWN);
        }, 200);
    }

    @Override
    public void showPasswordChangedSuccessfullyMessage() {
        Toast toast = Toast.makeText(this, getString(R.string.password_successfully_changed_message), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void showPasswordChangeError(int errorCode, String message) {
        // Codes 0 and 1 flag the new password as too short or too simple. Code 2 flags a mismatch
        // on the confirmation field. Code 3 opens a dialog with the given message, or a try-later
        // text when it is null. Any other code is ignored.
        switch (errorCode) {
            case 0:
                mNewPasswordInputLayout.setErrorEnabled(true);
                mNewPasswordInputLayout.setError(getString(R.string.password_too_short_error_hint));
                break;
            case 1:
                mNewPasswordInputLayout.setErrorEnabled(true);
                mNewPasswordInputLayout.setError(getString(R.string.password_too_simple_error_hint));
                break;
            case 2:
                mPasswordConfirmationInputLayout.setErrorEnabled(true);
                mPasswordConfirmationInputLayout.setError(getString(R.string.password_not_match_error_hint));
                break;
            case 3:
                AlertDialog.Builder messageForUser = new AlertDialog.Builder(this);
                messageForUser.setTitle(R.string.something_went_wrong);
                if (message == null)
                    messageForUser.setMessage(getString(R.string.please_try_again_later));
                else
                    messageForUser.setMessage(message);
                messageForUser.setPositiveButton(R.string.close, null);
                messageForUser.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void logout() {
        Intent intent = LoadingActivity.Companion.newIntent();
        // NEW_TASK with CLEAR_TASK clears the whole task, so Back cannot return to this screen.
        // LoadingActivity then becomes the only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Created on first use and then reused for every later show or hide.
     */
    private RoundedProgressDialog mLoadingDialog;

    /**
     * Calling this twice is harmless: showing does nothing while the dialog is already visible,
     * and hiding does nothing when it is absent or already hidden. The dialog cannot be cancelled
     * by the user, so it stays up until the request calls back.
     */
    public void showLoading(boolean show) {
        if (show) {
            Log.i("lanvavex", "Show loading");
            if (mLoadingDialog == null) {
                mLoadingDialog = new RoundedProgressDialog(this);
            }
            if (!mLoadingDialog.isShowing()) {
                if (getResources().getBoolean(R.bool.showPromoWhileProcessingOperation)) {
                    mLoadingDialog.setTitle(getString(R.string.processing_request));
                    // With the promo flag set, the title reads "processing" and the message is the
                    // invite text, shown bold at 1.1 times normal size across its whole length.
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

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps Android from reporting a leaked dialog window.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected boolean getStartReceiver() {
        return false;
    }

    @Override
    public void showBonusesInfo(BrandingInfo brandingInfo) {

    }

    @Override
    public void showInvitationLink(String shortDynamicLink) {

    }
}
