/*
 * Builds a centred Bluetooth control button that shows the state given at construction and sends
 * every tap to the map presenter.
 */
package online.lanvavex.app.Activities

import android.view.Gravity
import android.view.View
import online.lanvavex.app.widgets.CarBluetoothControlButton

internal class ConfirmBluetoothButtonFactory(
    private val mapActivity: MapActivity,
    private val bluetoothState: Int,
    private val confirmCode: Int,
    private val freeBookMinutes: Int
) : () -> CarBluetoothControlButton {
    override fun invoke(): CarBluetoothControlButton {
        val btButton = CarBluetoothControlButton(this.mapActivity)
        btButton.gravity = Gravity.CENTER
        btButton.state = this.bluetoothState
        btButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The presenter is read when the button is tapped, not when it is built, so it
                // must be set by then or the !! throws.
                this@ConfirmBluetoothButtonFactory.mapActivity.mapPresenter!!.onBluetoothButtonClick()
            }

        })
        // Keeps a reference on the activity so other code can update this button; each invoke
        // replaces the previous reference.
        this.mapActivity.mAlertBluetoothButton = btButton
        return btButton
    }
}
