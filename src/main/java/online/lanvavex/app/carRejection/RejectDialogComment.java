/*
 * Shows a full-screen dialog with no title for editing a comment. It opens with the text box
 * filled from the public text field. OK hands the edited text to the delegate and dismisses.
 * Cancel dismisses without calling the delegate.
 */
package online.lanvavex.app.carRejection;

import android.app.ActionBar;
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

public class RejectDialogComment extends AppCompatDialogFragment {

    /**
     * This receives the edited comment, and only when OK is tapped.
     */
    public interface RejectDialogCommentDelegate {
        void setTextComment(String text);
    }

    private TextView editTextComment;
    /**
     * This is the initial text for the text box. Set it before the view is created, because it is
     * copied only once.
     */
    public String text = "";
    /**
     * This must be set before OK is tapped. If it is null, the OK click throws.
     */
    public RejectDialogCommentDelegate mDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated fresh on every call, so the text box always starts from the text
        // field.
        View view = inflater.inflate(R.layout.dialog_add_comment, container, false);

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ActionBar.LayoutParams.MATCH_PARENT;
            int height = ActionBar.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        editTextComment = view.findViewById(R.id.edit_text_comment);
        editTextComment.setText(text);

        view.findViewById(R.id.ok_comment).setOnClickListener(v -> {
            // The box's current content is converted to a String before it is passed on. An empty
            // box passes "".
            mDelegate.setTextComment(editTextComment.getText().toString());
            dismiss();
        });

        view.findViewById(R.id.cancel_add_comment).setOnClickListener(v -> {
            dismiss();
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Removing the title has to happen before content is added, so it is done when the dialog
        // is created.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
