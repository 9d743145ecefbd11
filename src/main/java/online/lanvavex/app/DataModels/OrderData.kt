/*
 * Holds an order's current state, pricing, overrun figures and car; every field has a default, so
 * an empty instance can be built and then altered with copy.
 */
package online.lanvavex.app.DataModels

import online.lanvavex.app.data.repository.OrderState

data class OrderData(
    val state: OrderState = OrderState.Inspect,
    val stateDuration:Int = -1,
    val rate:String = "",
    val totalCost:String = "",
    val freeBookSeconds: Long? = null,
    val freeInspectSeconds:Int = 0,
    val overrunPriceFor1Km:String = "0,0",
    val overrunCost:String = "0",
    val car: CarData? = null,
    val overrunCostValue: Int = 0,
    val overrunForCurrentOrderInKm: Int = 0,
    val rateId: String? = null,
    val ratePackId: String? = null,
    val selectedRatePackId: String? = null,
    val carExists: Boolean = false
)
