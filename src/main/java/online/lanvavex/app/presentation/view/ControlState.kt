package online.lanvavex.app.presentation.view

import online.lanvavex.app.data.repository.OrderState

/**
 * What the map's controls show: PREVIEW without a user, FREE without an order, otherwise the
 * order's state.
 */
enum class ControlState(val hasOrder: Boolean) {
    PREVIEW(false),
    FREE(false),
    BOOK(true),
    INSPECT(true),
    DRIVE(true),
    PARK(true)
}

fun OrderState.toControlState(): ControlState? = when (this) {
    OrderState.Book -> ControlState.BOOK
    OrderState.Inspect -> ControlState.INSPECT
    OrderState.Drive -> ControlState.DRIVE
    OrderState.Park -> ControlState.PARK
    else -> null
}
