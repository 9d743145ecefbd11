/*
 * Shows a two-button confirmation dialog whose headline depends on the isChecked flag and whose
 * second line quotes the given message. The factory stores the texts both in fields and in the
 * fragment arguments, and onCreateView reads them back from the arguments before building and
 * caching the view. Either button notifies the optional delegate, then dismisses.
 */
package online.lanvavex.app.presentation.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import online.lanvavex.app.Activities.LanvaVexDialogFragmentSupport;
import online.lanvavex.app.R;

public class DialogSelect extends LanvaVexDialogFragmentSupport {

	DelegateDialogAndroid mDelegateAndroidDialog;

	String mMsg = "";

	String mTextOk = "";
	String mTextCancel = "";

	boolean isChecked = false;

	/**
	 * Arguments are kept in fields and in the fragment arguments, from which a recreated dialog
	 * reads them back. The delegate is not kept, so after recreation the buttons only dismiss.
	 */
	public static DialogSelect getDialogAlertAndroid(String msg, String textOk, String textCancel, DelegateDialogAndroid delegateDialogAndroid,boolean isChecked) {
		DialogSelect f = new DialogSelect();
		f.mMsg = msg;
		f.mTextOk = textOk;
		f.mTextCancel = textCancel;
		f.mDelegateAndroidDialog = delegateDialogAndroid;
		f.isChecked = isChecked;
		Bundle args = new Bundle();
		args.putString("msg", msg);
		args.putString("textOk", textOk);
		args.putString("textCancel", textCancel);
		args.putBoolean("isChecked", isChecked);
		f.setArguments(args);
		return f;
	}

	public View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in a public field and reused, so a later call returns the same
		// view and listeners instead of inflating again.
		if (view == null) {

			Bundle args = getArguments();
			if (args != null) {
				mMsg = args.getString("msg");
				mTextOk = args.getString("textOk");
				mTextCancel = args.getString("textCancel");
				isChecked = args.getBoolean("isChecked");
			}

			view = inflater.inflate(R.layout.dialog_select, container, false);
			TextView oky = view.findViewById(R.id.dialog_ok);
			TextView cancel = view.findViewById(R.id.dialog_cancel);
			TextView message_2 = view.findViewById(R.id.dialog_message_2);
			TextView message = view.findViewById(R.id.dialog_message);

			// isChecked true selects the "disabled" title and false the "enabled" one.
			if(isChecked) {
				message.setText(getString(R.string.title_dialog_select_disabled));
			}
			else {
				message.setText(getString(R.string.title_dialog_select_enabled));
			}

			// The message is shown in double quotes, e.g. a msg of Lights displays as "Lights".
			message_2.setText("\"" + mMsg + "\"");
			oky.setText(mTextOk);
			cancel.setText(mTextCancel);

			oky.setOnClickListener(view -> {
				if (mDelegateAndroidDialog != null) {
					mDelegateAndroidDialog.Success();
				}
				this.dismiss();
			});
			cancel.setOnClickListener(view -> {
				if (mDelegateAndroidDialog != null) {
					mDelegateAndroidDialog.Cancel();
				}
				this.dismiss();
			});
		}

		return view;
	}

	public interface DelegateDialogAndroid {
		void Success();
		void Cancel();
	}

}
