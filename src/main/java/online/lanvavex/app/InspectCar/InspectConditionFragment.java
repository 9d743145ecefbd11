/*
 * Shows a full-screen, transparent, non-dimmed dialog in which the user accepts or fails a car
 * inspection, and reports the choice through the InspectConditionHandler passed to init. While the
 * view exists, it listens to the hosting MapActivity's subject to update or hide a countdown text,
 * and it clears that subscription in onDestroyView. Resource flags decide whether the accept
 * button sits at the top or the bottom, how the documents line reads, and whether that line is
 * shown; tapping it asks the handler to open the documents dialog.
 */
package online.lanvavex.app.InspectCar;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;

import online.lanvavex.app.Activities.LanvaVexDialogFragment;
import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.R;

public class InspectConditionFragment extends LanvaVexDialogFragment {

    /**
     * Set by init. It must be set before any button or the documents line is tapped, because each
     * listener calls it without a null check.
     */
    private InspectConditionHandler mDelegate = null;
    /**
     * Holds the subject subscription made in onCreateView so that onDestroyView can drop it along
     * with the view.
     */
    private CompositeDisposable viewCreatedDisposable  = new CompositeDisposable();
    private TextView timerInspect = null;

    public InspectConditionFragment() {}

    public static InspectConditionFragment newInstance() {
        InspectConditionFragment fragment = new InspectConditionFragment();
        // Back presses and outside touches do not close the dialog; only the accept and fail
        // buttons call dismiss.
        fragment.setCancelable(false);
        return fragment;
    }

    public void init(InspectConditionHandler delegate) {
        mDelegate = delegate;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inspect_condition_fragment, container, false);
        timerInspect = rootView.findViewById(R.id.timer_inspect);
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Убираем затемнение фона
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0;
            dialog.getWindow().setAttributes(params);
            // Делаем прозрачный фон окна
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // The hosting activity must be a MapActivity or this cast throws. Events of type 0 put
        // their timer text on screen; any other type hides the timer, and nothing here makes it
        // visible again. The getView check skips events that arrive while no view is attached.
        viewCreatedDisposable.add(((MapActivity)requireActivity())
                        .subject.subscribe(
                        objectInspect -> {
                            if (getView() != null && timerInspect != null) {
                                if (objectInspect.getType() == 0) {
                                    timerInspect.setText(objectInspect.getTimer());
                                } else {
                                    timerInspect.setVisibility(View.GONE);
                                }
                            }
                        }
                ));

        ((TextView)rootView.findViewById(R.id.button_inspect_ok)).setTypeface(((TextView)rootView.findViewById(R.id.button_inspect_ok)).getTypeface(), Typeface.BOLD);
        ((TextView)rootView.findViewById(R.id.button_inspect_fail)).setTypeface(((TextView)rootView.findViewById(R.id.button_inspect_fail)).getTypeface(), Typeface.BOLD);

        // With this flag the bottom accept button is hidden and the top one is shown; both get the
        // same listener below, so either position works.
        if(getResources().getBoolean(R.bool.inspectReverseButtons)) {
            rootView.findViewById(R.id.button_inspect_ok).setVisibility(View.GONE);
            rootView.findViewById(R.id.button_inspect_ok_top).setVisibility(View.VISIBLE);
        }


        // The dialog is dismissed before the handler is told, so the handler runs while the dialog
        // is already closing.
        rootView.findViewById(R.id.button_inspect_ok).setOnClickListener(v -> {
            dismiss();
            mDelegate.OnAccept();
        });
        
        rootView.findViewById(R.id.button_inspect_ok_top).setOnClickListener(v -> {
            dismiss();
            mDelegate.OnAccept();
        });

        TextView documents = rootView.findViewById(R.id.subtitle3);

        // The string resource takes two format arguments that wrap part of its text in bold,
        // colored HTML; the color comes from another resource.
        documents.setText(Html.fromHtml(String.format(getString(R.string.inspect_second_text), "<b><font color='" + getString(R.string.inspect_second_color) + "'>", "</font></b>")));
        // With this flag the HTML text is replaced by another resource with characters 31 to 49
        // underlined, so that string must be at least 50 characters long or setSpan throws.
        if(getResources().getBoolean(R.bool.mangoo)) {
            SpannableString string = new SpannableString(getResources().getString(R.string.about_admission_act));
            string.setSpan(new UnderlineSpan(), 31, 50, 0);
            documents.setText(string);
        }
        documents.setOnClickListener(view -> mDelegate.OpenDocumentsDialog());

        // Only visibility depends on this flag; the click listener above is attached either way.
        if(getResources().getBoolean(R.bool.inspect_dialog_show_documents))
            documents.setVisibility(View.VISIBLE);
        else
            documents.setVisibility(View.GONE);

        rootView.findViewById(R.id.button_inspect_fail).setOnClickListener(v -> {
            dismiss();
            mDelegate.OnFail();
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the full-screen size again each time the fragment resumes, when the dialog
        // window is already showing.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }

    public interface InspectConditionHandler {
        void OnAccept();
        void OnFail();
        void OpenDocumentsDialog();
    }

    @Override
    public void onDestroyView() {
        viewCreatedDisposable.clear();
        super.onDestroyView();
    }
}
