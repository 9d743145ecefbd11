/*
 * Immutable duration split into days, hours, minutes and seconds.
 */
package online.lanvavex.app.widgets.CarCard

data class ValidFor(
    val days: Int,
    val hours: Int,
    val minutes: Int,
    val seconds: Int
)
