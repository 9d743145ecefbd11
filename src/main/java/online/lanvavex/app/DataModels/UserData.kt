/*
 * Holds a user's account profile, with a default for every field, plus values derived from it.
 * Balances kept as text are parsed to doubles, and hasDebt combines both of them. The order
 * property finds the order for the car currently selected in the map presenter, reached through
 * the injector. Only currentOrganization and selectedRatePackId can be reassigned after
 * construction.
 */
package online.lanvavex.app.DataModels

import online.lanvavex.app.DataModels.radar.UserCarRadar
import online.lanvavex.app.presentation.di.Injector

data class UserData(
    @JvmField val id: String = "",

    @JvmField val customerIsBlocked: Boolean = false,
    @JvmField val customersBalance: String = "",
    @JvmField val cashBalance: String? = null,
    @JvmField val email: String = "",
    @JvmField val hasBankCard: Boolean = false,
    @JvmField val isValidatedBySecurity: Boolean = false,
    @JvmField val freeInspectSeconds: Int = 0,

    @JvmField val name: String = "",
    @JvmField val firstName: String = "",
    @JvmField val surname: String = "",
    @JvmField val orders: List<OrderData> = emptyList(),
    @JvmField val carTicket: CarTicketData? = null,
    @JvmField val promoCode: String = "",

    @JvmField val accessLevel: String = "",
    val useRatesMultipliers: Boolean = false,
    var currentOrganization: AllowedOrganization? = null,

    @JvmField val ratesMultipliers: List<RateMultiplier> = emptyList(),
    val allowedOrganizations: List<AllowedOrganization> = emptyList(),

    @JvmField val needUploadDocuments: Boolean = false,
    val carRadars: List<UserCarRadar> = emptyList(),
    var selectedRatePackId: String? = null,
    val fcmId: String? = null,
    @JvmField val ridesCount: Int? = null,
    @JvmField val totalRun: Int? = null,
    @JvmField val ordersTotalTime: String? = "",
    @JvmField val ordersTotalCost: Float? = 0f,

    @JvmField val notifications: List<UserNotification> = emptyList(),

    val askForSelfie: Boolean = false,
    val isInsuranceEnabled: Boolean = false,
    val magicButton: MagicButton? = null,
    val freeBookSeconds: Long? = null,
    val needPayDebtBeforeBook: Boolean = false,
    val isDebtPaymentInitiated: Boolean = false
) {
    // Null gives 0.0; slashes become dots before parsing, so "12/50" gives 12.5, while non-numeric
    // text throws.
    fun getCashBalance(): Double = cashBalance?.replace("/", ".")?.toDouble() ?: 0.0
    // Empty gives 0.0; otherwise parsed as is, with no slash replacement, so non-numeric text throws.
    fun getCustomersBalance(): Double = if (customersBalance.isEmpty()) 0.0 else customersBalance.toDouble()

    // True if either balance is negative, e.g. customersBalance "-3" with a null cash balance
    // gives true; parse errors propagate.
    val hasDebt get() = getCustomersBalance() < 0 || getCashBalance() < 0

    // The first order, whichever car is selected.
    val currentOrder: OrderData? get() = orders.firstOrNull()

    // No orders gives null, and no selected car gives the first order. Otherwise it returns the
    // order whose car id matches, or null when none does.
    val order: OrderData? get() {
        if (orders.isEmpty()) {
            return null
        }

        // The presenter is looked up on every read, not stored.
        val mapComponent = Injector.getInstance().provideMapComponent()
        val mapPresenter = mapComponent.mapPresenter
        val selectedCar = mapPresenter.getSelectedCar() ?: return orders.firstOrNull()

        return orders.firstOrNull { it.car?.id == selectedCar.id }// order for the selected car
    }
}
