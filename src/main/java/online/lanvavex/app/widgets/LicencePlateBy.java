/*
 * Shows a car registration number on its own plate layout as two bold groups of four characters.
 * setCarNumber stores the number without spaces in the inherited mCarNumber, then upper-cases it
 * for display only. mTextRegNumber must already be bound by initializeView when setCarNumber is
 * called.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateBy extends LicencePlate {

    TextView mTextRegNumber;

    public LicencePlateBy(Context context) {
        super(context);
    }

    public LicencePlateBy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateBy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_by_layout, this);
        mTextRegNumber = findViewById(2131363030);
        mTextRegNumber.setTypeface(mTextRegNumber.getTypeface(), Typeface.BOLD);

        TextView textRegNumberPart1 = findViewById(R.id.textBy);
        textRegNumberPart1.setTypeface(textRegNumberPart1.getTypeface(), Typeface.BOLD);
    }

    @Override
    public void setCarNumber(String carNumber) {
        mCarNumber = carNumber.replace(" ", "");
        try {
            carNumber = mCarNumber.toUpperCase();
            // For "abcd 1234" the stripped "ABCD1234" is shown as "ABCD 1234"; characters past the
            // eighth are dropped, and fewer than eight throw StringIndexOutOfBoundsException.
            String part1 = carNumber.substring(0, 4);
            String part2= carNumber.substring(4, 8);
            mTextRegNumber.setText(part1 + ' ' + part2);
        }catch (Exception e) {
            // On a malformed number the view keeps its previous text, and the space-free number in
            // its original case is attached to the logged exception.
            AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            aggregator.setCustomData("car_reg_number", mCarNumber);
            aggregator.logException(e, "Invalid car number format");
        }
    }
}
