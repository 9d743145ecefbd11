/*
 * Shows a dialog that loads a payment page, passed in as a URL argument, in a WebView with
 * JavaScript enabled, and reports the outcome to the hosting activity. newInstance stores the URL
 * in the arguments, onAttach takes the activity as the ActionsListener, and onCreateDialog builds
 * the AlertDialog around the inflated layout, adds the WebView and starts loading. The Done button
 * calls onDone, while the Cancel button and cancelling the dialog call onCancel. Links followed
 * inside the page stay in the same WebView, and the progress bar is hidden once a page finishes
 * loading.
 */
package online.lanvavex.app.presentation.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import online.lanvavex.app.Activities.LanvaVexDialogFragment;
import online.lanvavex.app.R;

public class AttachCardDialogFragment extends LanvaVexDialogFragment {

    private static final String ARG_PAYMENT_URI = "AttachCardDialogFragment_payment_uri";

    private ActionsListener mListener;
    private ProgressBar mPageLoadingProgress;

    public static AttachCardDialogFragment newInstance(String paymentUrl) {
        AttachCardDialogFragment fragment = new AttachCardDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PAYMENT_URI, paymentUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.fragment_attach_bank_card_dialog, null);

        FrameLayout webViewContainer = view.findViewById(R.id.container_payment_webView);
        mPageLoadingProgress = view.findViewById(R.id.payment_web_view_loading_progressBar);
        // Custom subclass whose onCheckIsTextEditor returns true, so the soft keyboard can be
        // shown for input fields inside the page.
        WebView mPaymentsWebView = new PaymentsWebView(getActivity());

        mPaymentsWebView.getSettings().setJavaScriptEnabled(true);
        mPaymentsWebView.setWebViewClient(new MyWebViewClient());

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(view);
        builder.setTitle(R.string.attach_card_title);
        builder.setNegativeButton(R.string.attach_card_chancel_button_label,
                (dialog, which) -> mListener.onCancel());
        builder.setPositiveButton(R.string.attach_card_done_button_label,
                (dialog, which) -> mListener.onDone());
        Dialog dialog = builder.create();

        // The URL comes from the arguments set in newInstance; requireArguments throws if the
        // fragment was created without arguments.
        String paymentUrl = requireArguments().getString(ARG_PAYMENT_URI);
        mPaymentsWebView.loadUrl(paymentUrl);
        webViewContainer.addView(mPaymentsWebView);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a fragment hosted by an activity, the attach context is that activity, so checking
        // context and casting getActivity() refer to the same object.
        if (context instanceof ActionsListener) {
            mListener = (ActionsListener) getActivity();
        } else {
            throw new RuntimeException("Parent activity must implement ActionsListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled, for example with back; button clicks dismiss the
        // dialog without this call, so each path notifies the listener once.
        mListener.onCancel();
        super.onCancel(dialog);
    }

    public interface ActionsListener {
        void onCancel();

        void onDone();
    }

    public static class PaymentsWebView extends WebView {

        public PaymentsWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this view and returns true, so navigation stays inside the dialog
            // instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Handles the request-based callback the same way as the string one, loading the
            // request's URL in this view; the else branch falls back to default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.getUrl().toString());
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress bar each time any page, including a redirect target, finishes
            // loading.
            mPageLoadingProgress.setVisibility(View.GONE);
        }
    }
}
