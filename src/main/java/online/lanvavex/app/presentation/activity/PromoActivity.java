/*
 * Shows the user's promo code with its instruction text and lets the user share it. The
 * session-scoped presenter drives the screen through showPromoCode, showPromoInstruction and
 * showShareDialog, and the activity only forwards the share tap. Building the instruction text and
 * showing the share dialog are both handed to OrderCompleteActivity's companion helpers, with the
 * promo URL taken from Constants.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import online.lanvavex.app.Activities.OrderCompleteActivity;
import online.lanvavex.app.Constants;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.R;
import online.lanvavex.app.TranslationTable;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.PromoPresenter;
import online.lanvavex.app.presentation.view.PromoView;

public class PromoActivity extends BaseLanvavexMvpActivity implements PromoView {

    @InjectPresenter
    PromoPresenter mPromoPresenter;

    TextView mPromoCodeText;
    TextView mPromoInstructionText;
    TextView shareButtonTextView;

    /**
     * The presenter is taken from the session component, and this activity releases no component
     * of its own when it finishes.
     */
    @ProvidePresenter
    PromoPresenter providePromoPresenter() {
        return Injector.getInstance().provideSessionComponent().getPromoPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity asks to abort, no layout is set and the text view fields stay
        // null.
        if (shouldAbort()) return;

        setContentView(R.layout.activity_promo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getResources().getBoolean(R.bool.hidePromoIcon)) {
            findViewById(R.id.promo_image).setVisibility(View.GONE);
        }

        mPromoCodeText = findViewById(R.id.promo_code_text);
        mPromoInstructionText = findViewById(R.id.promo_instruction);

        shareButtonTextView = findViewById(R.id.share_promo_button);
        // The null check lets a layout without a share button load normally, with no share action
        // available.
        if (shareButtonTextView != null) {
            shareButtonTextView.setOnClickListener((view -> mPromoPresenter.onShareClick()));
        }
    }

    @Override
    public void showPromoCode(String promoCode) {
        mPromoCodeText.setText(promoCode);
    }

    @Override
    public void showPromoInstruction(BrandingInfo promoCode) {
        // The instruction text is built from the whole branding info, not from a code string.
        mPromoInstructionText.setText(OrderCompleteActivity.Companion.getPromoCodeText(promoCode));
    }

    @Override
    public void showShareDialog(String promotext, int flag) {
        // The thank-you text replaces the instructions as soon as the share dialog is started,
        // without waiting for the user to actually share. The flag is passed through unchanged.
        OrderCompleteActivity.Companion.showShareDialog(this, promotext, Constants.getPromoUrl(getResources()), flag);
        mPromoInstructionText.setText(TranslationTable.INSTANCE.getString(R.string.thanks_for_the_sharing_message));
    }

    @Override
    protected boolean getStartReceiver() {
        return false;
    }
}
