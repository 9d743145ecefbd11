/*
 * Renders a registration number on its plate layout as a group of three characters, two spaces and
 * a group of four, with the number and the textGe view in bold. The number is stored without
 * spaces in mCarNumber and is upper-cased only for display.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateCz extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateCz(Context context) {
        super(context);
    }

    public LicencePlateCz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateCz(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_cz_layout, this);
        mTextRegNumber = findViewById(2131363030);
        mTextRegNumber.setTypeface(mTextRegNumber.getTypeface(), Typeface.BOLD);

        TextView textRegionNumber = findViewById(R.id.textGe);
        textRegionNumber.setTypeface(textRegionNumber.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void setCarNumber(String carNumber) {
        mCarNumber = carNumber.replace(" ", "");
        try {
            carNumber = mCarNumber.toUpperCase();
            // "1ab 2345" becomes "1AB2345" and is shown as "1AB  2345"; fewer than seven
            // characters after stripping throw into the catch, and anything beyond the seventh is
            // not shown.
            String part1 = carNumber.substring(0, 3);
            String part2 = carNumber.substring(3, 7);
            mTextRegNumber.setText(part1 + "  " + part2);
        } catch (Exception e) {
            // The logged custom value is the stripped number in its original case.
            AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            aggregator.setCustomData("car_reg_number", mCarNumber);
            aggregator.logException(e, "Invalid car number format");
        }
    }
}
