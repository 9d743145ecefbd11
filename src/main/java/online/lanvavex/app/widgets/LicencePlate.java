package online.lanvavex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the country-specific licence plates. Each subclass inflates its own plate layout in
 * initializeView(), which runs once from the constructor, and splits the number in setCarNumber().
 */
public abstract class LicencePlate extends LinearLayout {

    protected String mCarNumber;

    public LicencePlate(Context context) {
        super(context);
        initializeView();
    }

    public LicencePlate(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }

    public LicencePlate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView();
    }

    protected abstract void initializeView();

    public abstract void setCarNumber(String carNumber);
}
