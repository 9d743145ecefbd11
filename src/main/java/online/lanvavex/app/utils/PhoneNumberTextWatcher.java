/*
 * Normalizes a phone input as it is typed and notifies a listener after each edit. A reentry flag
 * is needed because rewriting the text fires the watcher again.
 */
package online.lanvavex.app.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a phone field as "+" followed by digits only, and reports each change to the listener.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    public interface ChangeListener {
        void onChange(Editable phone);
    }

    private final EditText editText;
    private final ChangeListener changeListener;
    /**
     * True while this watcher is rewriting the text.
     */
    private boolean formatting;

    public PhoneNumberTextWatcher(EditText editText, ChangeListener changeListener) {
        this.editText = editText;
        this.changeListener = changeListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The replace below calls afterTextChanged again; this return stops that nested call from
        // formatting or notifying.
        if (formatting) {
            return;
        }
        // "8 (999) 12" becomes "899912" here and "+899912" on the next line; a typed plus is
        // dropped and then added back.
        String digits = editable.toString().replaceAll("[^0-9]", "");
        // With no digits the field is emptied rather than left as a lone plus.
        String formatted = digits.isEmpty() ? "" : "+" + digits;
        if (!formatted.equals(editable.toString())) {
            formatting = true;
            editable.replace(0, editable.length(), formatted);
            editText.setSelection(editable.length());
            formatting = false;
        }
        changeListener.onChange(editable);
    }
}
