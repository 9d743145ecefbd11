/*
 * Shows a Ukrainian-style plate in one bold field. setCarNumber strips spaces, upper-cases the
 * number and re-spaces it into a two-character prefix, a four-character block and a two-character
 * suffix. A number too short to cut is logged to analytics with its stripped text, and the field
 * keeps what it showed before.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateUa extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateUa(Context context) {
        super(context);
    }

    public LicencePlateUa(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateUa(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_ua_layout, this);
        mTextRegNumber = findViewById(R.id.textRegNumber);

        Typeface tf = mTextRegNumber.getTypeface();
        mTextRegNumber.setTypeface(tf, Typeface.BOLD);
    }

    public void setCarNumber(String carNumber) {
        // The raw input is kept unchanged; only the displayed copy is normalised.
        this.mCarNumber = carNumber;
        String origCarNumber = carNumber.replace(" ", "");
        carNumber = origCarNumber.toUpperCase();
        try {
            // For example, "aa 1234 bc" becomes "AA1234BC", then "AA  1234 BC"; fewer than eight
            // characters throws, and characters past the eighth are dropped.
            carNumber =carNumber.substring(0, 2) + "  " + carNumber.substring(2, 6) + " " + carNumber.substring(6, 8);
            mTextRegNumber.setText(carNumber);
        } catch (Exception e) {
            AnalyticAggregator analyticAggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            analyticAggregator.setCustomData("car_reg_number", origCarNumber);
            analyticAggregator.logException(e, "Invalid car number format");
        }
    }

}
