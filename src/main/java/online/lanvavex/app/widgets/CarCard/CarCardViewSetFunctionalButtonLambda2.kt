/*
 * Click listener that runs the stored function on each click and ignores the view argument.
 */
package online.lanvavex.app.widgets.CarCard

import android.view.View

internal class CarCardViewSetFunctionalButtonLambda2(
    private val button: TwoLineButton,
    private val title: String,
    private val subtitle: String,
    private val func: () -> Unit
) : View.OnClickListener {

    override fun onClick(view: View?) {
        func()
    }

}
