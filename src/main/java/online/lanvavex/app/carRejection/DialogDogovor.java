/*
 * Shows a full-screen dialog with no title and three link buttons. The rates button always opens a
 * fixed page. The other two buttons are hidden when their URL field is empty. Otherwise they open
 * the field's URL when is_any_brand is true, and a fixed page when it is false. The inflated view
 * is cached in a public field and reused, and it is detached from its old parent before being
 * returned.
 */
package online.lanvavex.app.carRejection;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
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

public class DialogDogovor extends AppCompatDialogFragment {

    public Activity activity;
    public View view = null;
    public String license = "";
    /**
     * An empty value hides the terms button. Callers set it before the view is created.
     */
    public String mTermUse = "";
    /**
     * An empty value hides the user-data button. Like mTermUse, it is checked only in
     * onCreateView.
     */
    public String mAgreement = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call. Later calls return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_dogovor, container, false);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ActionBar.LayoutParams.MATCH_PARENT;
            int height = ActionBar.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        TextView dogovor_btn= view.findViewById(R.id.dogovor_btn);
        // The lambda parameter named view hides the field of the same name, and the body does not
        // use it.
        dogovor_btn.setOnClickListener(view -> {
            ShowUrlService.showUrl(requireActivity(), "https://carshare.example/rates.html");
        });

        if(mTermUse.isEmpty()){
            view.findViewById(R.id.data_btn).setVisibility(View.GONE);
        }

        view.findViewById(R.id.data_btn).setOnClickListener(v -> {
            // When is_any_brand is false, the fixed page opens even though mTermUse decided the
            // button's visibility.
            if (requireContext().getResources().getBoolean(R.bool.is_any_brand)) {
                ShowUrlService.showUrl(requireActivity(), mTermUse);
            } else {
                ShowUrlService.showUrl(requireActivity(), "https://carshare.example/termuse.html");
            }
        });

        if(mAgreement.isEmpty()){
            view.findViewById(R.id.data_user).setVisibility(View.GONE);
        }

        view.findViewById(R.id.data_user).setOnClickListener(v -> {
            // This follows the same rule: mAgreement opens only under is_any_brand, otherwise the
            // fixed agreement page opens.
            if (requireActivity().getResources().getBoolean(R.bool.is_any_brand)) {
                ShowUrlService.showUrl(requireActivity(), mAgreement);
            } else {
                ShowUrlService.showUrl(requireActivity(), "https://carshare.example/agreement.html");
            }
        });

        view.findViewById(R.id.close_btn).setOnClickListener(view -> {
            dismiss();
        });

        // The cached view may still sit in a previous parent. It has to be removed before the
        // fragment attaches it again.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The title feature can only be requested before content is added, so this happens when
        // the dialog is created.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
