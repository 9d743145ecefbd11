/*
 * Shows a plate number in a single field exactly as given, with no splitting, reformatting or
 * bolding; setCarNumber relies on initializeView having already found that field.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;

public class LicencePlateSimple extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateSimple(Context context) {
        super(context);
    }

    public LicencePlateSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_simple_layout, this);
        mTextRegNumber = findViewById(R.id.textRegNumber);
    }

    public void setCarNumber(String carNumber) {
        // No format is checked here, so any string, spaces included, is displayed unchanged.
        this.mCarNumber = carNumber;
        mTextRegNumber.setText(carNumber);
    }

}
