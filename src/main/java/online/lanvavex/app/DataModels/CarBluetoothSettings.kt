package online.lanvavex.app.DataModels

/**
 * Car integration to verify opening.
 */
data class CarBluetoothSettings(
    val code: List<Int>? = null,
    val checkAcc: Boolean = false,
    val checkDoors: Boolean = false,
    val doorsInverted: Boolean = false
)
