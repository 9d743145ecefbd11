/*
 * Drives the refueling screen, whose state is pushed in by RefuelingPresenter through the
 * RefuelingView callbacks while button clicks are forwarded back to it. onCreate binds the views
 * and builds two ConstraintSet layouts for the same container. The process set is cloned from the
 * inflated XML. The result set hides the card details and action buttons, and shows the state
 * image, title, message and exit button. isShowRefueling picks between the process view and the
 * "not needed" view. The error callback switches to the result layout with an error icon.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.RefuelingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.ShowUrlService;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.RefuelingPresenter;
import online.lanvavex.app.presentation.view.RefuelingView;
import online.lanvavex.app.widgets.RoundedProgressDialog;

public class RefuelingActivity extends BaseLanvavexMvpActivity implements RefuelingView {

    static {
        // Runs once when the class is loaded, so compat vector loading from resources is enabled
        // before any instance inflates its layout or builds the vector drawables below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Moxy injects this field, using the instance returned by provideRefuelingPresenter.
     */
    @InjectPresenter
    RefuelingPresenter mRefuelingPresenter;

    AppCompatImageView mRefuelingStateImage;
    TextView mCardNumber;
    TextView mPinCode;
    TextView mFuelType;
    TextView mNeedToRefuelLiters;
    TextView mRefuelingTitle;
    TextView mRefuelingMessageText;
    Button mShowRulesButton;
    Button mOpenCloseButton;
    Button mFinishFueling;
    Button mExitButton;

    ConstraintLayout mRefuelingContentViewGroup;
    /**
     * Snapshot of the container's constraints as inflated from XML; used while refueling is in
     * progress.
     */
    ConstraintSet mRefuelingProcessConstraintSet;
    /**
     * Copy of the process set with card details and buttons hidden; used for the "not needed" and
     * error outcomes.
     */
    ConstraintSet mRefuelingResultConstraintSet;

    /**
     * Created lazily on the first showLoading(true) and reused by later calls.
     */
    RoundedProgressDialog mLoadingDialog;

    @ProvidePresenter
    RefuelingPresenter provideRefuelingPresenter() {
        // The presenter comes from the session component of the Injector singleton.
        return Injector.getInstance().provideSessionComponent().getRefuelingPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class asks to abort, no layout is set and every view field stays null.
        if (shouldAbort()) {
            return;
        }

        setContentView(R.layout.activity_refueling);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.refueling));

        mRefuelingStateImage = findViewById(R.id.refueling_state_image);
        mCardNumber = findViewById(R.id.card_number);
        mPinCode = findViewById(R.id.pin_code);
        mFuelType = findViewById(R.id.fuel_type);
        mNeedToRefuelLiters = findViewById(R.id.need_to_refill_liters);
        mRefuelingTitle = findViewById(R.id.refueling_title);
        mRefuelingMessageText = findViewById(R.id.refueling_message_text);
        // Lets links in the HTML instruction or description text respond to taps.
        mRefuelingMessageText.setMovementMethod(LinkMovementMethod.getInstance());
        mShowRulesButton = findViewById(R.id.show_refueling_rules);
        mOpenCloseButton = findViewById(R.id.open_close_car_button);
        mFinishFueling = findViewById(R.id.finish_fueling_button);

        // When the resource flag is false, the liters value and its label are hidden in the
        // XML-derived layout as well.
        if (!getResources().getBoolean(R.bool.is_show_count_fuel)) {
            mNeedToRefuelLiters.setVisibility(View.GONE);
            findViewById(R.id.need_to_refill_liters_label).setVisibility(View.GONE);
        }
        // The tinted vector icon goes in the top slot (left, top, right, bottom), so it appears
        // above the button text.
        final VectorDrawableCompat mFinishFuelingDrawable =
            VectorDrawableCompat.create(getResources(), R.drawable.ic_done_24dp, getTheme());
        mFinishFuelingDrawable.setTint(ContextCompat.getColor(RefuelingActivity.this, R.color.colorAccent));
        mFinishFueling.setCompoundDrawablesWithIntrinsicBounds(null, mFinishFuelingDrawable, null, null);

        final FragmentActivity activity = this;
        mShowRulesButton.setOnClickListener(v -> {
            // A null or empty rules URL from the branding info falls back to the server URL plus
            // "/docs/refueling-rules".
            String rulesURL = mRefuelingPresenter.getBrandingInfo().getLinks().getRefuelingRulesUrl();
            if (TextUtils.isEmpty(rulesURL)) {
                rulesURL = Constants.getServerUrl() + "/docs/refueling-rules";
            }
            ShowUrlService.showUrl(activity, rulesURL);
        });

        mExitButton = findViewById(R.id.exit_button);
        mOpenCloseButton.setOnClickListener(v -> mRefuelingPresenter.onOpenCloseClick());
        // The finish button and the exit button both call the presenter's onExitClick.
        mFinishFueling.setOnClickListener(v -> mRefuelingPresenter.onExitClick());
        mExitButton.setOnClickListener(v -> mRefuelingPresenter.onExitClick());

        mRefuelingContentViewGroup = findViewById(R.id.refueling_process_container);
        // The clone must run after setContentView, so that it records the XML constraints and
        // visibilities before any applyTo changes them.
        mRefuelingProcessConstraintSet = new ConstraintSet();
        mRefuelingProcessConstraintSet.clone(mRefuelingContentViewGroup);

        mRefuelingResultConstraintSet = new ConstraintSet();
        // The result set starts as a copy of the process set, so only the overrides below differ
        // between the two states.
        mRefuelingResultConstraintSet.clone(mRefuelingProcessConstraintSet);

        mRefuelingResultConstraintSet.setVisibility(R.id.card_number, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.card_number_label, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.pin_code, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.pin_code_label, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.fuel_type, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.fuel_type_label, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.need_to_refill_liters, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.need_to_refill_liters_label, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.open_close_car_button, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.finish_fueling_button, ConstraintSet.GONE);
        mRefuelingResultConstraintSet.setVisibility(R.id.button_divider, ConstraintSet.GONE);

        mRefuelingResultConstraintSet.setVisibility(R.id.refueling_state_image, ConstraintSet.VISIBLE);
        mRefuelingResultConstraintSet.setVisibility(R.id.refueling_title, ConstraintSet.VISIBLE);
        mRefuelingResultConstraintSet.setVisibility(R.id.refueling_message_text, ConstraintSet.VISIBLE);

        // Packs the message text and the rules button into one vertical chain between the
        // guideline's bottom and the exit button's top, so they sit together in that gap; null
        // means no chain weights.
        mRefuelingResultConstraintSet.createVerticalChain(R.id.guideline, ConstraintSet.BOTTOM,
                R.id.exit_button, ConstraintSet.TOP,
                new int[]{ R.id.refueling_message_text, R.id.show_refueling_rules}, null, ConstraintSet.CHAIN_PACKED);
        mRefuelingResultConstraintSet.setVisibility(R.id.exit_button, ConstraintSet.VISIBLE);
    }

    @Override
    public void showAlert(String message) {
        // A null message is replaced by the generic "try again later" text.
        String alertText = message == null
                ? getString(R.string.please_try_again_later)
                : message;
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(alertText)
                .setTitle(getString(R.string.app_name))
                .setPositiveButton("OK", null)
                .setCancelable(true)
                .create();
        alert.show();
    }

    @Override
    public void showAlert(int errorCode, final int displayMode) {
        // Codes 1, 2 and 4 map to their own messages. Code 3 joins the park-failed text and the
        // retry text with a space. Code 0 and any unknown code show only the retry text.
        String showText;
        switch (errorCode) {
            case 0:
                showText = getString(R.string.please_try_again_later);
                break;
            case 1:
                showText = getString(R.string.car_opened_success);
                break;
            case 2:
                showText = getString(R.string.park_ok);
                break;
            case 3:
                showText = getString(R.string.park_failed) + " " + getString(R.string.please_try_again_later);
                break;
            case 4:
                showText = getString(R.string.no_active_rent);
                break;
            default:
                showText = getString(R.string.please_try_again_later);
                break;
        }

        // Display mode 0 shows a dialog, anything else a toast
        if (displayMode == 0) {
            final AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(showText)
                    .setTitle(getString(R.string.app_name))
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .create();
            alert.show();
        } else {
            Toast.makeText(this, showText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showLoading(final boolean state) {
        // When showing, the message and non-cancelable flag are set only if the dialog is not
        // already visible, so repeated calls don't re-show it. When hiding, the null check covers
        // a hide that arrives before any show.
        if (state) {
            Log.i("lanvavex", "Show loading");
            if (mLoadingDialog == null) {
                mLoadingDialog = new RoundedProgressDialog(this);
            }
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.setMessage(getString(R.string.processing_request));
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
    public void showRefuelingProcess(RefuelingInfo refuelingInfo) {
        // Title and message are hidden first; applyTo then sets each child's visibility to the
        // value stored in the process set.
        mRefuelingTitle.setVisibility(View.INVISIBLE);
        mRefuelingMessageText.setVisibility(View.INVISIBLE);

        mCardNumber.setText(refuelingInfo.mCardNumber);
        mPinCode.setText(refuelingInfo.mPinCode);
        mFuelType.setText(refuelingInfo.mFuelType);
        mNeedToRefuelLiters.setText(String.valueOf(refuelingInfo.mNeedToRefillLiters));
        // This default instruction text is kept only when the description at the end of the method
        // is empty.
        mRefuelingMessageText.setText(Html.fromHtml(getString(R.string.refueling_instruction)));

        mRefuelingProcessConstraintSet.applyTo(mRefuelingContentViewGroup);

        mRefuelingTitle.setText(R.string.instruction_refueling_label);

        if (!TextUtils.isEmpty(refuelingInfo.mDescription)) {
            // A non-empty description overrides the default instruction and is parsed as HTML.
            mRefuelingMessageText.setText(Html.fromHtml(refuelingInfo.mDescription));
        }
    }

    @Override
    public void showRefuelingNoNeed(RefuelingInfo refuelingInfo) {
        mRefuelingTitle.setVisibility(View.INVISIBLE);
        mRefuelingMessageText.setVisibility(View.INVISIBLE);
        // Animates the changes made after this call, including the switch to the result layout.
        TransitionManager.beginDelayedTransition(mRefuelingContentViewGroup);
        if (getResources().getBoolean(R.bool.showNoRefuelIcon)) {
            mRefuelingStateImage.setImageResource(R.drawable.ic_cancel_rent);
        } else {
            // Resource id 0 clears the image when the flag disables the "no refuel" icon.
            mRefuelingStateImage.setImageResource(0);
        }

        mRefuelingStateImage.setColorFilter(ContextCompat.getColor(RefuelingActivity.this, R.color.negativeStateColor));
        mRefuelingTitle.setText(getString(R.string.refueling_not_needed_message));
        mRefuelingMessageText.setText(refuelingInfo.mMessage);

        // Applying the result set makes the title visible again, so the next line hides it and
        // leaves only the image, message, rules and exit buttons.
        mRefuelingResultConstraintSet.applyTo(mRefuelingContentViewGroup);
        mRefuelingTitle.setVisibility(View.GONE);
    }

    @Override
    public void showRefuelingError(String message) {
        mRefuelingTitle.setVisibility(View.INVISIBLE);
        mRefuelingMessageText.setVisibility(View.INVISIBLE);

        mRefuelingStateImage.setImageResource(R.drawable.ic_error_outline);
        mRefuelingStateImage.setColorFilter(ContextCompat.getColor(RefuelingActivity.this, R.color.negativeStateColor));
        mRefuelingTitle.setText(getString(R.string.something_went_wrong));
        mRefuelingMessageText.setText(message);

        // Unlike the "not needed" case, there is no transition and the title stays visible with
        // the error heading.
        mRefuelingResultConstraintSet.applyTo(mRefuelingContentViewGroup);
    }

    @Override
    public void setupOpenCloseButton(int state) {
        // State 0 shows the open label with an unlocked icon, and state 1 shows the close label
        // with a lock icon. Any other value is logged and gets the close label, but keeps whatever
        // icon the button already had.
        switch (state) {
            case 0:
                mOpenCloseButton.setText(getString(R.string.open_the_car_refueling));

                final VectorDrawableCompat openDrawable =
                    VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_open, getTheme());
                openDrawable.setTint(ContextCompat.getColor(RefuelingActivity.this, R.color.colorAccent));
                mOpenCloseButton.setCompoundDrawablesWithIntrinsicBounds(null, openDrawable, null, null);
                break;
            case 1:
                mOpenCloseButton.setText(getString(R.string.close_the_car_refueling));
                final VectorDrawableCompat closeDrawable =
                    VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_outline, getTheme());
                closeDrawable.setTint(ContextCompat.getColor(RefuelingActivity.this, R.color.colorAccent));
                mOpenCloseButton.setCompoundDrawablesWithIntrinsicBounds(null, closeDrawable, null, null);
                break;
            default:
                Log.e("lanvavex", getClass().getSimpleName() + " Unexpected button state: " + state);
                mOpenCloseButton.setText(getString(R.string.close_the_car_refueling));
                break;
        }
    }

    @Override
    public void isShowRefueling(RefuelingInfo refuelingInfo) {
        // mIsSuccess chooses between the refueling instructions and the "refueling not needed"
        // result.
        if (refuelingInfo.mIsSuccess) {
            showRefuelingProcess(refuelingInfo);
        } else {
            showRefuelingNoNeed(refuelingInfo);
        }
    }

    @Override
    protected boolean getStartReceiver() {
        return false;
    }

    @Override
    public void exitRefueling() {
        // Called by the presenter to close the screen, for example after an exit click.
        finish();
    }
}
