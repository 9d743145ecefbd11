/*
 * Shows a PIN of four to six characters, one character per text view, inside an inflated
 * constraint layout. The PIN can come from the XML attribute during construction or later through
 * setPin. The fifth and sixth views are hidden when the PIN is shorter. Any other length blanks
 * the first four views and hides the last two, while null changes nothing.
 */
package online.lanvavex.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import online.lanvavex.app.R

class PinDigits @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflation has to come first because setPin looks up the digit views in this layout.
        inflate(context, R.layout.pin_digits, this)

        // Load attributes; index 0 of R.styleable.PinDigits holds the pin
        val typedArray = context.theme. obtainStyledAttributes(attrs, R.styleable.PinDigits, 0, 0)

        // The try/finally recycles the typed array even if setPin throws.
        try {
            // getString gives null when the attribute is absent, and setPin then leaves the
            // layout's defaults in place.
            setPin(typedArray.getString(0))
        } finally {
            typedArray.recycle()
        }
    }

    fun setPin(pin: String?) {
        // A null PIN returns without touching any view, so previously shown digits remain.
        pin?.apply {
            when (length) {
                // Views 1–4 never have their visibility changed here; each branch only sets their
                // text.
                4 -> {
                    findViewById<TextView>(R.id.pinDigitTextView1).text = this[0].toString()
                    findViewById<TextView>(R.id.pinDigitTextView2).text = this[1].toString()
                    findViewById<TextView>(R.id.pinDigitTextView3).text = this[2].toString()
                    findViewById<TextView>(R.id.pinDigitTextView4).text = this[3].toString()

                    findViewById<TextView>(R.id.pinDigitTextView5).visibility = View.GONE
                    findViewById<TextView>(R.id.pinDigitTextView6).visibility = View.GONE
                }
                5 -> {
                    findViewById<TextView>(R.id.pinDigitTextView1).text = this[0].toString()
                    findViewById<TextView>(R.id.pinDigitTextView2).text = this[1].toString()
                    findViewById<TextView>(R.id.pinDigitTextView3).text = this[2].toString()
                    findViewById<TextView>(R.id.pinDigitTextView4).text = this[3].toString()
                    findViewById<TextView>(R.id.pinDigitTextView5).text = this[4].toString()
                    // The view is made visible again because an earlier four-digit or invalid PIN
                    // may have hidden it.
                    findViewById<TextView>(R.id.pinDigitTextView5).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.pinDigitTextView6).visibility = View.GONE
                }
                6 -> {
                    findViewById<TextView>(R.id.pinDigitTextView1).text = this[0].toString()
                    findViewById<TextView>(R.id.pinDigitTextView2).text = this[1].toString()
                    findViewById<TextView>(R.id.pinDigitTextView3).text = this[2].toString()
                    findViewById<TextView>(R.id.pinDigitTextView4).text = this[3].toString()
                    findViewById<TextView>(R.id.pinDigitTextView5).text = this[4].toString()
                    findViewById<TextView>(R.id.pinDigitTextView5).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.pinDigitTextView6).text = this[5].toString()
                    findViewById<TextView>(R.id.pinDigitTextView6).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<TextView>(R.id.pinDigitTextView1).text = ""
                    findViewById<TextView>(R.id.pinDigitTextView2).text = ""
                    findViewById<TextView>(R.id.pinDigitTextView3).text = ""
                    findViewById<TextView>(R.id.pinDigitTextView4).text = ""

                    findViewById<TextView>(R.id.pinDigitTextView5).visibility = View.GONE
                    findViewById<TextView>(R.id.pinDigitTextView6).visibility = View.GONE
                }
            }
        }
    }
}
