/*
 * A dialog asks the user to rate the app, with a star bar, a feedback field that appears on
 * demand, and rate, never-ask and later buttons, all of which report to a session-scoped
 * presenter. The presenter replies through RateAppView: showFeedbackField switches between two
 * constraint layouts, redirectToAppPage opens the store listing, and redirectToEmail opens a mail
 * chooser addressed to support. Both redirects end in close, which is the only place that calls
 * the host's onComplete before dismissing. The host activity must implement
 * RateAppInteractionListener, and onAttach enforces this.
 */
package online.lanvavex.app.presentation.activity;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.arellomobile.mvp.presenter.ProvidePresenter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import online.lanvavex.app.Activities.LanvaVexMvpAppCompatDialogFragment;
import online.lanvavex.app.R;
import online.lanvavex.app.presentation.di.Injector;
import online.lanvavex.app.presentation.presenter.RateAppPresenter;
import online.lanvavex.app.presentation.view.RateAppView;

public class RateAppDialog extends LanvaVexMvpAppCompatDialogFragment implements RateAppView {

    public static String TAG = "RateAppDialog";
    /**
     * Implemented by the host activity. onComplete is called from close just before the dialog
     * dismisses.
     */
    public interface RateAppInteractionListener {
       void onComplete();
    }

    private RateAppInteractionListener mListener;

    @InjectPresenter
    RateAppPresenter mRateAppPresenter;

    private ConstraintLayout mConstraintLayout;
    private ConstraintSet mHighRateSet;
    private ConstraintSet mLowRateSet;

    @ProvidePresenter
    RateAppPresenter providePresenter() {
        return Injector.getInstance().provideSessionComponent().getRateAppPresenter();
    }

    /**
     * The fragment framework needs this public no-argument constructor to recreate the dialog, and
     * newInstance passes no arguments either.
     */
    public RateAppDialog() {
    }

    public static RateAppDialog newInstance() {
        return new RateAppDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireDialog works here because DialogFragment builds the dialog before creating the
        // view. Resize mode lets the window shrink above the keyboard so the feedback field stays
        // reachable.
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        // The view is inflated without a parent because AlertDialog supplies its own container
        // through setView.
        View view = layoutInflater.inflate(R.layout.rate_app_fragment, null);

        RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener((ratingBar1, value, fromUser) -> {
            // The cast truncates the float rating, so 3.5 stars reaches the presenter as 3.
            mRateAppPresenter.onRatingChanged((int) value);
        });

        TextView feedbackTextView = view.findViewById(R.id.feedback_text);
        feedbackTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change sends the whole current text, so the presenter always holds
                // the latest message.
                mRateAppPresenter.onFeedbackMessageChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mConstraintLayout = view.findViewById(R.id.view_container);
        // Both sets clone the layout as inflated. The high-rate set keeps it unchanged, and the
        // low-rate set differs only by making the feedback field visible. The cloning must happen
        // here, before showFeedbackField applies either set.
        mHighRateSet = new ConstraintSet();
        mHighRateSet.clone(mConstraintLayout);

        mLowRateSet = new ConstraintSet();
        mLowRateSet.clone(mConstraintLayout);
        mLowRateSet.setVisibility(R.id.feedback_text, View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);

        // Each button only notifies the presenter, which then calls back with a redirect or close.
        builder.setPositiveButton(R.string.rate_button_label,
                (dialogInterface, i) -> mRateAppPresenter.onRateClick());
        builder.setNeutralButton(R.string.never_ask_button_label,
                (dialogInterface, i) -> mRateAppPresenter.onNeverAskClick());
        builder.setNegativeButton(R.string.later_button_label,
                (dialogInterface, i) -> mRateAppPresenter.onLaterClick());

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checking at attach time makes a wrong host fail immediately, instead of later when close
        // calls onComplete.
        if (!(context instanceof RateAppInteractionListener)) {
            throw new RuntimeException(context.getClass().getSimpleName()  + " Parent activity must implement RateAppInteractionListener");
        }
        mListener = (RateAppInteractionListener) getActivity();
    }

    @Override
    public void onResume() {
        // The window is widened to full width on every resume. setCancelable(false) ignores back
        // presses and outside taps, so the dialog leaves only through its buttons.
        WindowManager.LayoutParams params = requireDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        requireDialog().getWindow().setAttributes(params);
        setCancelable(false);
        super.onResume();
    }

    @Override
    public void showFeedbackField(boolean withFeedbackField) {
        // beginDelayedTransition must run before applyTo so the constraint change is animated
        // rather than applied instantly.
        TransitionManager.beginDelayedTransition(mConstraintLayout);
        if (withFeedbackField) {
            mLowRateSet.applyTo(mConstraintLayout);
        } else {
            mHighRateSet.applyTo(mConstraintLayout);
        }
    }

    @Override
    public void redirectToAppPage() {
        // The market URI targets the store listing for this package name. If nothing can handle
        // it, the exception is logged, and the finally block closes the dialog in either case.
        Uri playMarketUri = Uri.parse("market://details?id=" + requireContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, playMarketUri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Injector.getInstance().provideApplicationComponent().getAnalyticAggregator().logException(e, "Failed to open app rating page");
        } finally {
            close();
        }
    }

    @Override
    public void redirectToEmail(int rating, String message) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.supportEmail)));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_rating_email_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_title)));
        } catch (SecurityException ex) {
            Injector.getInstance().provideApplicationComponent().getAnalyticAggregator().logException(ex, "Error when sending email to support");
        }
        close();
    }

    @Override
    public void close() {
        mListener.onComplete();
        dismiss();
    }
}
