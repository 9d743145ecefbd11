/*
 * Displays a registration number on its plate layout as three hyphen-separated groups of two,
 * three and two characters, with the number and the textGe view in bold. The stored mCarNumber is
 * the input without spaces, and upper-casing applies only to the displayed text.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateGe extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateGe(Context context) {
        super(context);
    }

    public LicencePlateGe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateGe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_ge_layout, this);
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
            // "ab 123 cd" strips to "AB123CD" and is shown as "AB-123-CD"; at least seven
            // characters are needed, and any later ones are dropped.
            String part1 = carNumber.substring(0, 2);
            String part20 = carNumber.substring(2, 5);
            String part21 = carNumber.substring(5, 7);
            mTextRegNumber.setText(part1 + "-" + part20 + "-" + part21);
        } catch (Exception e) {
            // A shorter number fails in substring, which leaves the previous text on screen and
            // sends the stripped number with the exception to the analytics aggregator.
            AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            aggregator.setCustomData("car_reg_number", mCarNumber);
            aggregator.logException(e, "Invalid car number format");
        }
    }
}
