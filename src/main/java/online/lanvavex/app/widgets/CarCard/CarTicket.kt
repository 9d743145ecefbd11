/*
 * Immutable value that holds a rate pack id, the included run, the overrun cost per km in kops,
 * and validity details.
 */
package online.lanvavex.app.widgets.CarCard

data class CarTicket (
        val overrunCostPerKmInKops: Int,
        val ratePackId: String,
        val runIncluded: Int,
        val validFor: ValidFor,
        val validUntil: String
)
