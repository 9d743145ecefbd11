/*
 * Immutable holder for the flag that shows the finish-rent button.
 */
package online.lanvavex.app.widgets.CarCard

data class Titlebar(val showFinishRentButton: Boolean)
