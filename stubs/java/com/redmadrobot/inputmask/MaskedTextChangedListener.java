// Stand-in for input-mask-android (com.redmadrobot.inputmask), not the real library.
// Format: characters in [] are slots (0 digit, 9 optional digit, A letter, a optional letter,
// _ letter or digit, - optional letter or digit); characters outside [] are literals.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;

public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue);
    }

    /** One mask position: a literal character, or a slot with its kind. */
    private static final class Token {
        final char ch;
        final boolean slot;

        Token(char ch, boolean slot) {
            this.ch = ch;
            this.slot = slot;
        }

        boolean required() {
            return ch == '0' || ch == 'A' || ch == '_';
        }

        boolean accepts(char c) {
            switch (ch) {
                case '0': case '9': return Character.isDigit(c);
                case 'A': case 'a': return Character.isLetter(c);
                default: return Character.isLetterOrDigit(c);
            }
        }
    }

    private static final class Applied {
        final String text;
        final String value;
        final boolean filled;
        final int caret;

        Applied(String text, String value, boolean filled, int caret) {
            this.text = text;
            this.value = value;
            this.filled = filled;
            this.caret = caret;
        }
    }

    private final List<Token> tokens = new ArrayList<>();
    private final boolean autocomplete;
    private final EditText field;
    private final TextWatcher listener;
    private final ValueListener valueListener;
    private boolean selfChange;
    private boolean deleting;
    private int caretAfterEdit;

    /**
     * Only [ and ] are read as markers, so { and } become literal characters in the shown text,
     * and nothing they enclose reaches the extracted value. In input-mask-android, characters in
     * {} are copied into the extracted value.
     */
    public MaskedTextChangedListener(String format, boolean autocomplete, EditText field, TextWatcher listener, ValueListener valueListener) {
        boolean inSlot = false;
        for (char c : format.toCharArray()) {
            if (c == '[') inSlot = true;
            else if (c == ']') inSlot = false;
            else tokens.add(new Token(c, inSlot));
        }
        this.autocomplete = autocomplete;
        this.field = field;
        this.listener = listener;
        this.valueListener = valueListener;
    }

    /** The mask with slots shown as 0 (digits), a (letters) or - (either), e.g. "000-000-000". */
    public String placeholder() {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            if (!t.slot) sb.append(t.ch);
            else sb.append(t.ch == '0' || t.ch == '9' ? '0' : t.ch == 'A' || t.ch == 'a' ? 'a' : '-');
        }
        return sb.toString();
    }

    /** Formats text through the mask; caret is an index into text, the result's caret one into the formatted text. */
    private Applied apply(String text, int caret, boolean complete) {
        StringBuilder out = new StringBuilder();
        StringBuilder value = new StringBuilder();
        int i = 0;
        int caretOut = -1;
        int k = 0;
        for (; k < tokens.size(); k++) {
            Token t = tokens.get(k);
            if (i >= text.length()) {
                if (!t.slot && complete) {
                    out.append(t.ch);
                    continue;
                }
                break;
            }
            if (!t.slot) {
                out.append(t.ch);
                if (text.charAt(i) == t.ch) i++;
            } else {
                while (i < text.length() && !t.accepts(text.charAt(i))) i++;
                if (i >= text.length()) break;
                out.append(text.charAt(i));
                value.append(text.charAt(i));
                i++;
            }
            if (caretOut < 0 && i >= caret) caretOut = out.length();
        }
        boolean filled = true;
        for (int r = k; r < tokens.size(); r++) {
            if (tokens.get(r).slot && tokens.get(r).required()) filled = false;
        }
        if (caretOut < 0 || caret >= text.length()) caretOut = out.length();
        return new Applied(out.toString(), value.toString(), filled, caretOut);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!selfChange && listener != null) listener.beforeTextChanged(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (selfChange) return;
        deleting = before > 0 && count == 0;
        caretAfterEdit = start + count;
        if (listener != null) listener.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) return;
        Applied a = apply(s.toString(), caretAfterEdit, autocomplete && !deleting);
        if (!a.text.contentEquals(s)) {
            selfChange = true;
            try {
                s.replace(0, s.length(), a.text);
            } finally {
                selfChange = false;
            }
        }
        field.setSelection(Math.min(a.caret, field.length()));
        if (listener != null) listener.afterTextChanged(s);
        if (valueListener != null) valueListener.onTextChanged(a.filled, a.value);
    }

    /** On focus, with autocomplete, a still empty field gets the mask's leading literals. */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus || !autocomplete) return;
        String text = field.getText().toString();
        Applied a = apply(text, text.length(), true);
        if (!a.text.equals(text)) field.setText(a.text);
        field.setSelection(field.length());
    }
}
