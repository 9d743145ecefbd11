/*
 * Holds the current rate as text, which defaults to "0.0", plus overmileage and lock parameters
 * that are both null by default.
 */
package online.lanvavex.app.widgets.CarCard

import online.lanvavex.app.DataModels.LockParameters

data class CurrentRate (
        val currentRate: String = "0.0",
        val overmileage: Overmileage? = null,
        val lockParameters: LockParameters? = null
)
