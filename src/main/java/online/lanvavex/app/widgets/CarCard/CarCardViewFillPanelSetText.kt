/*
 * Function that writes any character sequence it receives into the text view it was built with.
 */
package online.lanvavex.app.widgets.CarCard

import android.widget.TextView

internal class CarCardViewFillPanelSetText(private val textView: TextView) : (CharSequence) -> kotlin.Unit {

    override fun invoke(p1: CharSequence) {
        textView.text = p1
    }

}
