package online.lanvavex.app.widgets.CarCard

/**
 * Kilometres driven over the included mileage in the current order and what they cost.
 */
data class Overmileage(
    val km: Int,
    val cost: Int
)
