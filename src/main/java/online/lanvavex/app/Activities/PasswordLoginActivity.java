/*
 * Login screen that takes a phone number or e-mail plus a password and forwards each edit and
 * action to an injected presenter, which drives the screen back through the LoginView methods
 * below. onCreate wires every widget to presenter calls, and onStart calls the presenter's
 * onAttach. The presenter answers through methods such as setupLoginMethod, showProgress and
 * showMap. The login field holds at most one of two watchers: one formats phone numbers, the other
 * passes e-mail text as typed. The sign-in button is gated by the two consent switches and by
 * password validity. The Bluetooth car control asks for location permissions and reports the
 * result to the presenter; the login DI component is released when the activity finishes.
 */
package online.lanvavex.app.Activities;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import online.lanvavex.app.Analytics;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.brandinginfo.Links;
import online.lanvavex.app.DataModels.brandinginfo.SignUpDocuments;
import online.lanvavex.app.R;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.carRejection.DialogDogovor;
import online.lanvavex.app.data.carBluetooth.CarBluetoothControlUtil;
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity;
import online.lanvavex.app.presentation.activity.RegistrationActivity;
import online.lanvavex.app.presentation.activity.SmsLoginActivity;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.PasswordLoginPresenter;
import online.lanvavex.app.presentation.view.LoginView;
import online.lanvavex.app.utils.KotlinUtils;
import online.lanvavex.app.utils.PhoneNumberTextWatcher;
import online.lanvavex.app.utils.PhoneUtils;
import online.lanvavex.app.widgets.CarBluetoothControlButton;
import online.lanvavex.app.widgets.RoundedProgressDialog;

public class PasswordLoginActivity extends BaseLanvavexMvpActivity implements LoginView {
    @Nullable
    private EditText mLoginField;
    @Nullable
    private EditText mPasswordField;
    @Nullable
    private Button mSignInButton;
    @Nullable
    private TextView mSupportPhoneNumber;
    @Nullable
    private TextView mTechMenu;
    @Nullable
    private SwitchCompat mPersonalDataAgreeCheckBox;
    @Nullable
    private SwitchCompat mContractCheckBox;
    private RoundedProgressDialog mOperationProgressDialog;
    @Nullable
    private TextView mChangeLoginType;
    @Nullable
    private CarBluetoothControlButton mCarBluetoothControlButton;
    /**
     * Filled in by the MVP library from providePresenter; every listener and callback below calls
     * it with no null check.
     */
    @NonNull
    @InjectPresenter
    public PasswordLoginPresenter mPasswordLoginPresenter;
    /**
     * Request code that links requestLocationPermission to onRequestPermissionsResult; results
     * with any other code go to the superclass.
     */
    private static final int REQUEST_BLUETOOTH_LOCATION_PERMISSION = 1;
    /**
     * Installed on the login field by setupLoginMethod when phone login is selected.
     */
    @Nullable
    private TextWatcher mPhoneNumberTextWatcher;
    /**
     * Passes the login text to the presenter as typed; installed by setupLoginMethod for e-mail
     * login.
     */
    private TextWatcher mEmailTextWatcher;
    @NonNull
    @ProvidePresenter
    public PasswordLoginPresenter providePresenter() {
        return Injector.getInstance().provideLoginComponent().getLoginPresenter();
    }

    @Override
    protected boolean getStartReceiver() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mLoginField = findViewById(R.id.signInPhoneNumber);
        // When the field gains focus the cursor moves to the end of the text, so typing appends to
        // any existing value.
        mLoginField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mLoginField.setSelection(mLoginField.getText().length());
            }
        });

        // The agreement button is optional in the layout; a null lookup skips the wiring.
        if (findViewById(R.id.dogovor_btn) != null) {
            findViewById(R.id.dogovor_btn).setOnClickListener((v) -> {
                Links links = mPasswordLoginPresenter.getBranding().getLinks();
                DialogDogovor dialogDogovor = new DialogDogovor();
                // The licence and consent URLs are read from the presenter's branding at click
                // time, so the dialog shows whatever links are current then.
                dialogDogovor.mAgreement = links.getLicenceAgreementUrl();
                dialogDogovor.mTermUse = links.getPrivateDataProcessingConsent();
                dialogDogovor.license = "";
                dialogDogovor.show(getSupportFragmentManager(), "");
            });
        }

        // Starts as an e-mail-style text field with a combined hint until the presenter calls
        // setupLoginMethod with a specific method.
        mLoginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mLoginField.setHint(getString(R.string.email_or_phone));

        mSupportPhoneNumber = findViewById(R.id.support_phone_number);

        mTechMenu = findViewById(R.id.tech_menu_passlogin);
        mTechMenu.setOnClickListener(v -> {
            // A SecurityException from starting the tech activity is logged rather than crashing
            // the screen.
            try {
                startActivity(new Intent(PasswordLoginActivity.this, TechActivity.class));
            } catch (SecurityException ex) {
                Log.e("lanvavex", ex.getMessage());
            }
        });

        mPasswordField = findViewById(R.id.password);
        // The custom login action or IME_NULL (a hardware Enter) on the password field triggers
        // the same login call as the button.
        mPasswordField.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                mPasswordLoginPresenter.onLoginClick();
                return true;
            }
            return false;
        });
        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the whole current password to the presenter on every change, not just the
                // edited part.
                mPasswordLoginPresenter.onPasswordChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPersonalDataAgreeCheckBox = findViewById(R.id.personal_data_check_box);
        mContractCheckBox = findViewById(R.id.contract_check_box);

        mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setTypeface(Typeface.DEFAULT_BOLD);
        // Initial state: the button is disabled only when both consent switches are visible; in
        // that case only checking both through the listeners below enables it.
        mSignInButton.setEnabled(mPersonalDataAgreeCheckBox.getVisibility() != View.VISIBLE || mContractCheckBox.getVisibility() != View.VISIBLE);

        mSignInButton.setOnClickListener(v -> {
            Analytics.INSTANCE.event(Analytics.AnalyticsEvent.signin_first_click, "", 0);
            // With the anytime_kz flag set, the button skips password login, opens SMS login and
            // finishes this screen.
            if (getResources().getBoolean(R.bool.anytime_kz)) {
                startActivity(new Intent(PasswordLoginActivity.this, SmsLoginActivity.class));
                finish();
            } else {
                mPasswordLoginPresenter.onLoginClick();
            }
        });

        // Fetched once; the label listeners below capture this list and fall back to index 0 for
        // the licence and index 1 for the consent document.
        List<SignUpDocuments> documentList = mPasswordLoginPresenter.getSignUpDocuments();
        TextView loginDataAgiveLabel = findViewById(R.id.login_data_agive_label);
        loginDataAgiveLabel.setPaintFlags(loginDataAgiveLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Both switches apply one rule: sign-in is enabled only while both are checked, whichever
        // one changed.
        mContractCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mSignInButton.setEnabled(mContractCheckBox.isChecked() && mPersonalDataAgreeCheckBox.isChecked());
            SpannableString loginDataAgreeLabelStr = new SpannableString(documentList.get(0).getConfirmationString());
            loginDataAgreeLabelStr.setSpan(new UnderlineSpan(), 0, loginDataAgreeLabelStr.length(), 0);
        });

        loginDataAgiveLabel.setOnClickListener(v -> {
            // The branding consent link wins; otherwise the document at index 1 opens in a viewer,
            // but only if the list has at least two entries; with neither, the tap does nothing.
            if (!TextUtils.isEmpty(mPasswordLoginPresenter.getBranding().getLinks().getPrivateDataProcessingConsent())) {
                ShowUrlService.showUrl(PasswordLoginActivity.this, mPasswordLoginPresenter.getBranding().getLinks().getPrivateDataProcessingConsent());
            } else if (documentList != null && documentList.size() > 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(documentList.get(1).getUrl()));
                startActivity(intent);
            }
        });

        TextView loginDataAgreeLabel = findViewById(R.id.login_data_agree_label);
        loginDataAgreeLabel.setPaintFlags(loginDataAgreeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPersonalDataAgreeCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mSignInButton.setEnabled(mContractCheckBox.isChecked() && mPersonalDataAgreeCheckBox.isChecked());
            SpannableString loginDataAgreeLabelStr = new SpannableString(documentList.get(0).getConfirmationString());
            loginDataAgreeLabelStr.setSpan(new UnderlineSpan(), 0, loginDataAgreeLabelStr.length(), 0);
        });

        // Same order for the licence: branding URL first, else the document at index 0 if the list
        // is non-empty, else nothing.
        loginDataAgreeLabel.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mPasswordLoginPresenter.getBranding().getLinks().getLicenceAgreementUrl())) {
                ShowUrlService.showUrl(PasswordLoginActivity.this, mPasswordLoginPresenter.getBranding().getLinks().getLicenceAgreementUrl());
            } else if (documentList != null && documentList.size() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(documentList.get(0).getUrl()));
                startActivity(intent);
            }
        });

        final Button viewMapButton = findViewById(R.id.view_map);
        // INVISIBLE rather than GONE keeps the button's space in the layout when is_show_cars is
        // off.
        if (!getResources().getBoolean(R.bool.is_show_cars))
            viewMapButton.setVisibility(View.INVISIBLE);
        viewMapButton.setTypeface(Typeface.DEFAULT_BOLD);
        viewMapButton.setOnClickListener(v -> {
            KotlinUtils.log("PasswordLoginActivity.viewMapButton.onClick");
            Intent intent = new Intent(PasswordLoginActivity.this, MapActivity.class);
            // Unlike showMap, this opens the map with the preview-mode extra set and leaves the
            // login screen on the stack.
            intent.putExtra("preview-mode", true);
            startActivity(intent);
        });
        mEmailTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mPasswordLoginPresenter.onLoginChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        };

        // The phone watcher reports through this listener, so both login methods send their text
        // to onLoginChanged.
        PhoneNumberTextWatcher.ChangeListener loginFieldChangeListener = phone -> mPasswordLoginPresenter.onLoginChanged(phone.toString());
        mPhoneNumberTextWatcher = new PhoneNumberTextWatcher(mLoginField, loginFieldChangeListener);

        final Button buttonSignUp = findViewById(R.id.buttonSignUp);
        buttonSignUp.setTextColor(ContextCompat.getColor(this, R.color.colorDrawerLabelText));
        buttonSignUp.setOnClickListener(v -> {
            try {
                Analytics.INSTANCE.event(Analytics.AnalyticsEvent.signup_register_tap, "", 0);
                // Any exception from building or starting the registration intent is logged rather
                // than crashing the screen.
                Intent intent = RegistrationActivity.Companion.newIntent();
                startActivity(intent);
            } catch (Exception ex) {
                Log.e("lanvavex", String.valueOf(ex.getMessage()));
            }
        });

        final TextView restorePassword = findViewById(R.id.restore_password);
        restorePassword.setOnClickListener(v -> {
            try {
                // Opens the restore URL in an external viewer; a failure, such as no app handling
                // the intent, is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.getPasswordRestoreUrl())));
            } catch (Exception ex) {
                Log.e("lanvavex", String.valueOf(ex.getMessage()));
            }
        });

        mChangeLoginType = findViewById(R.id.change_login_type);
        // The presenter is notified before the field is cleared, so the empty text reaches it
        // through whichever watcher is installed at that moment.
        mChangeLoginType.setOnClickListener(view -> {
            mPasswordLoginPresenter.onLoginMethodChanged();

            mLoginField.setText("");
        });

        mCarBluetoothControlButton = findViewById(R.id.car_bluetooth_control_button);
        mCarBluetoothControlButton.setOnClickListener(view -> {
            mPasswordLoginPresenter.onBluetoothButtonClick();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onAttach runs on every start, including returns from the tech screen, the map preview or
        // registration.
        mPasswordLoginPresenter.onAttach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // A result whose array does not have exactly two entries is ignored; for example, an
        // interrupted request delivers none. Fine and coarse location must both be granted to
        // continue; otherwise a snackbar points to location settings.
        if (requestCode == REQUEST_BLUETOOTH_LOCATION_PERMISSION) {
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mPasswordLoginPresenter.onBluetoothPermissionGranted();
                } else {
                    CarBluetoothControlUtil.showLocationSettingsSnackbar(mCarBluetoothControlButton, this);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish destroys the login component; a configuration change keeps it for the
        // recreated activity.
        if (isFinishing()) {
            Injector.getInstance().destroyLoginComponent();
        }
    }

    @Override
    public void setInputData(@NonNull String phoneNumber, @NonNull String password) {
        mLoginField.setText(phoneNumber);
        mLoginField.setSelection(mLoginField.getText().length());
        mPasswordField.setText(password);
    }

    @Override
    public void showLoginValidity(boolean isValid) {
        // The positive colour shows only when the login is valid and change_text_color is on; any
        // other call restores the normal colour, clearing an earlier positive one.
        if (isValid && getResources().getBoolean(R.bool.change_text_color)) {
            mLoginField.setTextColor(ContextCompat.getColor(this, R.color.positiveStateColor));
        } else {
            mLoginField.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryText));
        }
    }

    @Override
    public void showPasswordValidity(boolean isValid) {
        // Under anytime_kz the button opens SMS login, so password validity does not touch it.
        // Otherwise the latest call sets the button state, whatever the consent switches last set.
        if (!getResources().getBoolean(R.bool.anytime_kz)) {
            mSignInButton.setEnabled(isValid);
        }
    }

    @Override
    public void showSupportPhoneNumber(@NonNull String countryPhonePrefix, @NonNull String phoneNumber) {
        mSupportPhoneNumber.setText(PhoneUtils.getMaskedPhoneNumber(countryPhonePrefix, phoneNumber));
    }

    @Override
    public void showProgress(boolean show) {
        // Creates one dialog on first use and reuses it. A show call while it is visible does
        // nothing, and a hide call with nothing showing does nothing. Making it non-cancelable
        // keeps the user from dismissing it while a request runs.
        if (show) {
            Log.i("lanvavex", "Show loading");
            if (mOperationProgressDialog == null) {
                mOperationProgressDialog = new RoundedProgressDialog(this);
            }

            if (!mOperationProgressDialog.isShowing()) {
                mOperationProgressDialog.setMessage(getString(R.string.processing_request));
                mOperationProgressDialog.setCancelable(false);
                mOperationProgressDialog.show();
            }
        } else {
            Log.i("lanvavex", "Hide loading");
            if (mOperationProgressDialog != null && mOperationProgressDialog.isShowing()) {
                mOperationProgressDialog.dismiss();
            }
        }
    }

    // 0 - login by phone number, 1 - login by e-mail
    @Override
    public void setupLoginMethod(int typeOfMethod) {
        // Both watchers are removed first, so switching back and forth never stacks them. Phone
        // input is capped at 18 characters and e-mail at 50; any other value leaves the field
        // unchanged.
        if (typeOfMethod == 0) {
            clearLoginFieldListeners();
            mLoginField.addTextChangedListener(mPhoneNumberTextWatcher);
            mLoginField.setHint(R.string.enter_phone_hint);
            mLoginField.setInputType(InputType.TYPE_CLASS_PHONE);
            mLoginField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
            mChangeLoginType.setText(R.string.email_login_type);
            mChangeLoginType.setTextColor(ContextCompat.getColor(this, R.color.textColorLogin));
        } else if (typeOfMethod == 1) {
            clearLoginFieldListeners();
            mLoginField.addTextChangedListener(mEmailTextWatcher);
            mLoginField.setHint(R.string.enter_email_hint);
            mLoginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mLoginField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            mChangeLoginType.setText(R.string.phone_login_type);
            mChangeLoginType.setTextColor(ContextCompat.getColor(this, R.color.textColorLogin));
        }
    }

    private void clearLoginFieldListeners() {
        // Removing a watcher that is not attached has no effect on a TextView, so both can be
        // removed without checking which is installed.
        mLoginField.removeTextChangedListener(mEmailTextWatcher);
        mLoginField.removeTextChangedListener(mPhoneNumberTextWatcher);
    }

    @Override
    public void showTechMenu(boolean show) {
        if (!show) {
            mTechMenu.setVisibility(View.GONE);
        } else {
            mTechMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoginInputErrors(ArrayList<LoginView.LoginInputError> errors) {
        // Each error is checked separately, so several can show at once. WrongCredentials is
        // checked after EmptyPassword, replaces its message on the password field and moves focus
        // there.
        if (errors.contains(LoginView.LoginInputError.EmptyLogin)) {
            mLoginField.setError(getString(R.string.error_field_required));
        }
        if (errors.contains(LoginView.LoginInputError.EmptyPassword)) {
            mPasswordField.setError(getString(R.string.error_field_required));
        }
        if (errors.contains(LoginView.LoginInputError.WrongCredentials)) {
            mPasswordField.setError(getString(R.string.error_incorrect_password));
            mPasswordField.requestFocus();
        }
    }

    @Override
    public void showSignInError(String message) {
        // A null message falls back to the generic try-again text.
        Toast.makeText(this,
                (message == null ? getString(R.string.please_try_again_later) : message),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMap() {
        KotlinUtils.log("PasswordLoginActivity.showMap");
        // Opens the map without the preview extra and finishes, so Back does not return to this
        // screen.
        startActivity(new Intent(PasswordLoginActivity.this, MapActivity.class));
        finish();
    }

    @Override
    public void setBluetoothControlState(int state) {
        mCarBluetoothControlButton.setState(state);
    }

    @Override
    public void showCarBluetoothError(int errorResId) {
        CarBluetoothControlUtil.showCarBluetoothError(this, errorResId);
    }

    @Override
    public void requestBluetoothPermission() {
        final String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        // The rationale check uses only the coarse permission at index 1. The dialog's button then
        // sends the same request, whose result arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
            CarBluetoothControlUtil.showBluetoothPermissionRationaleDialog(
                    this,
                    (dialog, which) -> requestLocationPermission(permissions));
        } else {
            requestLocationPermission(permissions);
        }
    }

    private void requestLocationPermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_BLUETOOTH_LOCATION_PERMISSION);
    }

    @Override
    public void requestEnableLocation() {
        CarBluetoothControlUtil.requestEnableLocation(this);
    }
}
