/*
 * Forwards each click on its view to a consumer as a Unit signal, whichever view it is.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.view.View

import io.reactivex.functions.Consumer

class ButtonClickListener(
    private val text: String,
    private val consumer: Consumer<Unit>,
    private val negative: Boolean
) : View.OnClickListener {
    override fun onClick(v: View) = consumer.accept(Unit)
}
