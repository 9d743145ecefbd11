/*
 * Inflates the about layout once and reuses it on later onCreateView calls, detaching it from any
 * old parent before returning it. onCreateDialog removes the title before any content is added.
 * onCreateView then stretches the window to full screen with a transparent background. A link
 * button is hidden when its URL field is empty. When shown, a tap opens that field's URL if
 * is_any_brand is true, and a fixed page otherwise.
 */
package online.lanvavex.app.carRejection;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import online.lanvavex.app.R;
import online.lanvavex.app.ShowUrlService;

/**
 * Full-screen about dialog showing the app version and links to the user agreement and privacy
 * policy. The caller sets the public fields before showing it; the font is loaded from the
 * attached context's assets.
 */
public class DialogAbout extends AppCompatDialogFragment {

    public Activity activity;
    /**
     * This caches the inflated view across onCreateView calls, so the same view instance comes
     * back each time.
     */
    public View view = null;
    /**
     * An empty value hides the privacy button. Set it before onCreateView runs, because the check
     * happens only there.
     */
    public String mPrivacyPolice = "";
    /**
     * An empty value hides the agreement button. Like the privacy field, it is read only when the
     * view is created.
     */
    public String mUserAgreement = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call. Later calls reuse the cached view with its old
        // state.
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_about, container, false);
        }

        // The font is loaded from assets on every call. requireContext throws if the fragment is
        // not attached.
        Typeface font = Typeface.createFromAsset(requireContext().getAssets(), "fonts/Roboto-Light.ttf");
        // getDialog returns null when the fragment is not shown as a dialog. In that case the
        // window sizing is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ActionBar.LayoutParams.MATCH_PARENT;
            int height = ActionBar.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dogovor_btn= view.findViewById(R.id.dogovor_btn);
        dogovor_btn.setTypeface(font);
        // The button is hidden, but its click listener is still set below.
        if(mUserAgreement.isEmpty()){
            view.findViewById(R.id.dogovor_btn).setVisibility(View.GONE);
        }
        view.findViewById(R.id.dogovor_btn).setOnClickListener(v -> {
            // When is_any_brand is false, the fixed page opens no matter what mUserAgreement
            // holds. The field then only controls visibility.
            if (requireActivity().getResources().getBoolean(R.bool.is_any_brand)) {
                ShowUrlService.showUrl(requireActivity(), mUserAgreement);
            } else {
                ShowUrlService.showUrl(requireActivity(), "https://carshare.example/termuse.html");
            }
        });

        TextView textViewVersion = view.findViewById(R.id.textView_version);
        try {
            // The version comes from the package manager. If the lookup fails, the version view
            // keeps its layout text.
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            String version = pInfo.versionName;
            textViewVersion.setText(getString(R.string.app_name) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView privace_policy_btn= view.findViewById(R.id.privace_policy_btn);
        if(mPrivacyPolice.isEmpty()){
            view.findViewById(R.id.privace_policy_btn).setVisibility(View.GONE);
        }

        view.findViewById(R.id.privace_policy_btn).setOnClickListener(v -> {
            if (requireContext().getResources().getBoolean(R.bool.is_any_brand)) {
                ShowUrlService.showUrl(requireActivity(), mPrivacyPolice);
            } else {
                ShowUrlService.showUrl(requireActivity(), "https://carshare.example/privacy-policy-rus.html");
            }
        });

        privace_policy_btn.setTypeface(font);

        view.findViewById(R.id.close_btn).setOnClickListener(v -> dismiss());

        // A reused view can still be attached to the previous container. Returning it without
        // detaching would fail when the fragment adds it again.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature must run before content is set, which is why the title is removed here
        // and not in onCreateView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
