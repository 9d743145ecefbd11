/*
 * Shows a Russian-style plate. initializeView inflates a layout and bolds its text fields, and
 * setCarNumber splits a number into a left letter, digits, right letters and a region, each placed
 * in its own field. A number that cannot be split is reported to analytics and is not shown.
 */
package online.lanvavex.app.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import online.lanvavex.app.R;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.presentation.di.Injector;

public class LicencePlateRus extends LicencePlate {

    /**
     * This field and the three below stay null until initializeView assigns them, so setCarNumber
     * can only display after that has run.
     */
    TextView mTextRegNumber;
    TextView mTextRegNumberLettersLeft;
    TextView mTextRegNumberLettersRight;
    TextView mTextRegNumberLettersRegion;

    public LicencePlateRus(Context context) {
        super(context);
    }

    public LicencePlateRus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LicencePlateRus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void initializeView() {
        inflate(getContext(), R.layout.licence_plate_rus_layout, this);
        mTextRegNumber = findViewById(R.id.textRegNumber);
        mTextRegNumberLettersLeft = findViewById(R.id.textRegNumberLettersLeft);
        mTextRegNumberLettersRight = findViewById(R.id.textRegNumberLettersRight);
        mTextRegNumberLettersRegion = findViewById(R.id.textRegNumberRegion);

        // The fixed country label is only bolded, so it is not kept as a field.
        TextView textRUS = findViewById(R.id.textRus);
        Typeface tf = textRUS.getTypeface();
        textRUS.setTypeface(tf, Typeface.BOLD);

        tf = mTextRegNumberLettersRight.getTypeface();
        mTextRegNumberLettersRight.setTypeface(tf, Typeface.BOLD);

        tf = mTextRegNumberLettersLeft.getTypeface();
        mTextRegNumberLettersLeft.setTypeface(tf, Typeface.BOLD);

        tf = mTextRegNumber.getTypeface();
        mTextRegNumber.setTypeface(tf, Typeface.BOLD);

        tf = mTextRegNumberLettersRegion.getTypeface();
        mTextRegNumberLettersRegion.setTypeface(tf, Typeface.BOLD);
    }

    public void setCarNumber(String carNumber) {
        // The raw input is stored even when it fails to parse below.
        this.mCarNumber = carNumber;
        try {
            String plainNumber = carNumber.replace(" ", "");
            // Splits by position after spaces are removed: "A 123 BC 77" becomes "A123BC77",
            // giving "A", "123", "BC" and region "77"; a six-character number leaves the region
            // empty.
            String letterLeft = plainNumber.substring(0, 1);
            String regNumber = plainNumber.substring(1, 4);
            String letterRight = plainNumber.substring(4, 6);
            String regionId = plainNumber.substring(6);

            // Every substring is taken before any field is set, so a number that is too short
            // throws first and the plate keeps its previous text.
            mTextRegNumberLettersRight.setText(letterRight);
            mTextRegNumberLettersLeft.setText(letterLeft);
            mTextRegNumber.setText(regNumber);
            mTextRegNumberLettersRegion.setText(regionId);
        } catch (Exception e) {
            AnalyticAggregator analyticAggregator = Injector.getInstance().provideApplicationComponent().getAnalyticAggregator();
            analyticAggregator.setCustomData("car_reg_number", carNumber);
            analyticAggregator.writeLog("Invalid car number format");
        }
    }

}
