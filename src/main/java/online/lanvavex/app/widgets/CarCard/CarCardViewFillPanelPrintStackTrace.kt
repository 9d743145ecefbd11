/*
 * Function object that prints the stack trace of any throwable passed in.
 */
package online.lanvavex.app.widgets.CarCard

internal object CarCardViewFillPanelPrintStackTrace : (Throwable) -> kotlin.Unit {

    override fun invoke(p1: Throwable) {
        p1.printStackTrace()
    }

}
