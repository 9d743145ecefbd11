/*
 * Wraps a view built by the caller in a DialogFragment whose window background is transparent, so
 * only the view's own shape shows. The caller must call setView before the dialog is shown.
 * onCreateView returns that view, first detaching it from any earlier parent.
 */
package online.lanvavex.app.carRejection;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog around a content view built by the caller (the park/finish photo dialog).
 */
public class FinishRentDialog extends DialogFragment {

    private View view;

    /**
     * Kept only in this instance's field, so it is lost when the fragment is recreated.
     */
    public void setView(View view) {
        this.view = view;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (view == null) {
            // Recreated without its content view: nothing to show.
            dismissAllowingStateLoss();
            return null;
        }
        // A view can have only one parent, and adding it again after an earlier showing would
        // throw IllegalStateException.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
