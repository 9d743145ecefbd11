/*
 * Renders a registration number on its plate layout as two characters, a spaced hyphen and four
 * characters, with the number and the textGe view in bold. mCarNumber receives the number with
 * spaces removed, and upper-casing applies only to the displayed copy.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateLv extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateLv(Context context) {
        super(context);
    }

    public LicencePlateLv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateLv(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_lv_layout, this);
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
            // "ab 1234" becomes "AB1234" and is shown as "AB - 1234"; six characters are required,
            // and any after the sixth are dropped.
            String part10 = carNumber.substring(0, 2);
            String part12 = carNumber.substring(2, 6);
            mTextRegNumber.setText(part10+" - "+part12);
        } catch (Exception e) {
            // A shorter number throws in substring, so the previous text stays and the stripped
            // number is logged with the exception.
            AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            aggregator.setCustomData("car_reg_number", mCarNumber);
            aggregator.logException(e, "Invalid car number format");
        }
    }
}
