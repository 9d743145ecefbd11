package online.lanvavex.app.widgets.CarCard

/**
 * One row of a card panel; canBuy lets the rates row offer packages for sale.
 */
data class Row(
    val id: CarCardRow,
    val canBuy: Boolean = false
)
