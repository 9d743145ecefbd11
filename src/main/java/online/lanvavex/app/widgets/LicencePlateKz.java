/*
 * Shows a registration number on a plate with two alternative layouts, picking one from the shape
 * of the input. A number that splits on single spaces into two or more tokens uses reg_number_1
 * and fills three views from its first two tokens. Any other number uses reg_number_2 and fills
 * two views from fixed character positions. The chosen layout is made visible and the other is
 * hidden before any text is set, and initializeView must already have bound the views of both
 * layouts.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateKz extends LicencePlate {

    /**
     * In the spaced format, holds the rest of the first token after its first character.
     */
    TextView mTextRegNumberSymbol;
    TextView mTextRegNumber;
    TextView mTextRegionNmber;

    /**
     * In the unspaced format, shows the first character and the next three separated by a space,
     * while mTextRegNumberPart2 shows characters five to seven.
     */
    TextView mTextRegNumberPart1;
    TextView mTextRegNumberPart2;

    LinearLayout mLayoutType1;
    LinearLayout mLayoutType2;

    public LicencePlateKz(Context context) {
        super(context);
    }

    public LicencePlateKz(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateKz(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_kz_layout, this);
        mTextRegNumber = findViewById(2131363030);
        mTextRegNumber.setTypeface(mTextRegNumber.getTypeface(), Typeface.BOLD);

        mTextRegionNmber = findViewById(R.id.reg_number);
        mTextRegionNmber.setTypeface(mTextRegionNmber.getTypeface(), Typeface.BOLD);

        mTextRegNumberSymbol = findViewById(R.id.textRegNumberSymbol);
        mTextRegNumberSymbol.setTypeface(mTextRegNumberSymbol.getTypeface(), Typeface.BOLD);

        TextView textRegionNumber = findViewById(R.id.textKz);
        textRegionNumber.setTypeface(textRegionNumber.getTypeface(), Typeface.BOLD);

        mTextRegNumberPart1 = findViewById(R.id.textRegNumberPart1);
        mTextRegNumberPart1.setTypeface(mTextRegNumberPart1.getTypeface(), Typeface.BOLD);

        mTextRegNumberPart2 = findViewById(R.id.textRegNumberPart2);
        mTextRegNumberPart2.setTypeface(mTextRegNumberPart2.getTypeface(), Typeface.BOLD);

        mLayoutType1 = findViewById(R.id.reg_number_1);
        mLayoutType2 = findViewById(R.id.reg_number_2);
    }

    @Override
    public void setCarNumber(String carNumber) {
        String carNumberArr[] = carNumber.split(" ");
        // split drops trailing empty strings, so "123abc " counts as one token and takes the
        // unspaced branch; a leading space gives an empty first token, which then fails in
        // substring.
        if (carNumberArr.length > 1) {
            mCarNumber = carNumber;
            mLayoutType1.setVisibility(VISIBLE);
            mLayoutType2.setVisibility(GONE);
            try {
                carNumber = carNumber.toUpperCase();
                carNumberArr = carNumber.split(" ");
                // For "123abc 02" the three views get "1", "23ABC" and "02"; tokens after the
                // second are ignored.
                String part20 = carNumberArr[0].substring(0, 1);
                String part21 = carNumberArr[0].substring(1);
                String part22 = carNumberArr[1];
                mTextRegNumber.setText(part20);
                mTextRegNumberSymbol.setText(part21);
                mTextRegionNmber.setText(part22);
            }catch (Exception e) {
                AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
                // The logged value is the upper-cased input, while mCarNumber keeps the original
                // case.
                aggregator.setCustomData("car_reg_number", carNumber);
                aggregator.logException(e, "Invalid car number format");
            }
        } else {
            try {
                mLayoutType1.setVisibility(GONE);
                mLayoutType2.setVisibility(VISIBLE);
                mCarNumber = carNumber;
                // mCarNumber keeps the original text, because neither branch removes spaces.
                carNumber = carNumber.toUpperCase();
                String part1 = carNumber.substring(0, 1);
                String part20 = carNumber.substring(1, 4);
                // For "a123bcd" the views show "A 123" and "BCD"; fewer than seven characters
                // throw, which leaves the layout switched but the old text in place.
                String part21 = carNumber.substring(4, 7);
                mTextRegNumberPart1.setText(part1+" "+part20);
                mTextRegNumberPart2.setText(part21);
            } catch (Exception e) {
                AnalyticAggregator aggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
                aggregator.setCustomData("car_reg_number", carNumber);
                aggregator.logException(e, "Invalid car number format");
            }
        }
    }
}
