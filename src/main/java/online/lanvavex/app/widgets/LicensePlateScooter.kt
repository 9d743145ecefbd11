/*
 * Scooter form of the licence plate view: initializeView inflates its own layout, and the
 * registration number is shown in a single text field.
 */
package online.lanvavex.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import online.lanvavex.app.R

class LicensePlateScooter constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LicencePlate(context, attrs, defStyleAttr) {

    override fun initializeView() {
        ViewGroup.inflate(context, R.layout.licence_plate_scooter_layout, this)
    }

    override fun setCarNumber(carNumber: String?) {
        // A null number leaves the field empty.
        findViewById<TextView>(R.id.textRegNumber).text = carNumber
    }
}
