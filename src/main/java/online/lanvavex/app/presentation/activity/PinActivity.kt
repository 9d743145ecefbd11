/*
 * Shows the pin passed in the launching intent on a PinDigits widget. When OK is pressed, it
 * returns RESULT_OK to the caller and finishes.
 */
package online.lanvavex.app.presentation.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button

import com.arellomobile.mvp.MvpAppCompatActivity

import online.lanvavex.app.R
import online.lanvavex.app.widgets.PinDigits

class PinActivity : MvpAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_pin)
        findViewById<Button>(R.id.pinOkButton)
                .setOnClickListener {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
        // The value may be null when the PIN_ARG extra is missing. It is handed to setPin
        // unchanged.
        val stringExtra = intent.getStringExtra(PIN_ARG)
        findViewById<PinDigits>(R.id.pinDigits).setPin(stringExtra)
    }

    companion object {
        const val PIN_ARG = "pin"
    }

}
