/*
 * Immutable holder for a list of Panel values, empty by default.
 */
package online.lanvavex.app.widgets.CarCard

data class Vehicle(
    val panels: List<Panel> = emptyList()
)
