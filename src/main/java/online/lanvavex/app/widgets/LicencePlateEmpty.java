/*
 * Shows a registration number on a plain plate layout without splitting it into groups:
 * setCarNumber only removes spaces and leaves the case as given.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateEmpty extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateEmpty(Context context) {
        super(context);
    }

    public LicencePlateEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateEmpty(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_empty_layout, this);
        mTextRegNumber = findViewById(2131363030);
        mTextRegNumber.setTypeface(mTextRegNumber.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void setCarNumber(String carNumber) {
        // Unlike the other plates, the stored number keeps its spaces; only the displayed copy is
        // stripped.
        mCarNumber = carNumber;
        try {
            // A null number throws NullPointerException here; the catch records the number and
            // writes a log line rather than logging the exception.
            String number = mCarNumber.replace(" ", "");
            mTextRegNumber.setText(number);
        }catch (Exception e) {
            AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            aggregator.setCustomData("car_reg_number", mCarNumber);
            aggregator.writeLog("Invalid car number format");
        }
    }
}
