/*
 * Click listener that runs the stored function on each click, whatever view is passed in.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View
import android.widget.Button

internal class CarCardViewSetFunctionalButtonLambda1(
    private val button: Button,
    private val title: String,
    private val func: () -> Unit
) : View.OnClickListener {

    override fun onClick(view: View?) {
        func()
    }

}
