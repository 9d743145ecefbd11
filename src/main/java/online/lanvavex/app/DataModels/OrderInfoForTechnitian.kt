package online.lanvavex.app.DataModels

import online.lanvavex.app.data.repository.OrderState

/**
 * The order a car is in, as a technician sees it on the map.
 */
data class OrderInfoForTechnitian(val orderStage: OrderState? = null)
