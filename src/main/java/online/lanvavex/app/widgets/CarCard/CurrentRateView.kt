/*
 * A vertical block built in code that the card fills through update and onButtonClick. update sets
 * the texts and hides rows that have nothing to show. onButtonClick decides whether the button
 * appears and what it does; update only picks its label from the vehicle type and order stage.
 */
package online.lanvavex.app.widgets.CarCard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import online.lanvavex.app.DataModels.LockParameters
import online.lanvavex.app.R

/**
 * The "current order" block of the car card: the rate, the ticket, over mileage, the lock PIN and
 * one action button (horn, lock/unlock or refuel, chosen by the card).
 */
class CurrentRateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val rateText = TextView(context)
    private val ticketText = TextView(context)
    private val overmileageText = TextView(context)
    private val pinText = TextView(context)
    private val actionButton = Button(context)

    init {
        orientation = VERTICAL
        // Views are added in this order, so they stack top to bottom as rate, ticket, over
        // mileage, PIN and button.
        listOf(rateText, ticketText, overmileageText, pinText, actionButton).forEach { addView(it) }
        // The button stays hidden until onButtonClick receives a non-null action.
        actionButton.visibility = View.GONE
    }

    fun onButtonClick(action: (() -> Unit)?) {
        actionButton.visibility = if (action == null) View.GONE else View.VISIBLE
        actionButton.setOnClickListener { action?.invoke() }
    }

    fun update(
        currency: String,
        currentRate: CurrentRate?,
        carTicket: CarTicket?,
        lock: LockParameters?,
        vehicleType: VehicleType,
        orderStage: OrderStage
    ) {
        // A null rate leaves the value blank but keeps the label and the currency.
        rateText.text = "${context.getString(R.string.current_rate)}: ${currentRate?.currentRate ?: ""} $currency"

        ticketText.visibility = if (carTicket == null) View.GONE else View.VISIBLE
        carTicket?.let { ticketText.text = "${context.getString(R.string.car_ticket)}, ${context.getString(R.string.ticket_until)} ${it.validUntil}" }

        val overmileage = currentRate?.overmileage
        // Hidden when there is no over mileage or when km is zero or less, for example km 0 with
        // cost 50.
        overmileageText.visibility = if (overmileage == null || overmileage.km <= 0) View.GONE else View.VISIBLE
        overmileage?.let {
            overmileageText.text = context.getString(
                R.string.overrun_text,
                "${it.km} ${context.getString(R.string.km)}",
                "${it.cost} $currency"
            )
        }

        val pin = lock?.pIN
        // Hidden for a null or empty PIN; the next line still sets the text, but it is not
        // visible.
        pinText.visibility = if (pin.isNullOrEmpty()) View.GONE else View.VISIBLE
        pinText.text = "PIN: $pin"

        // Labels the action the card set with onButtonClick.
        actionButton.setText(
            when {
                // A scooter in DRIVE gets unlock and DEFAULT in DRIVE gets refuel. Any other
                // stage, or the UNKNOWN type, falls to horn.
                vehicleType == VehicleType.SCOOTER && orderStage == OrderStage.DRIVE -> R.string.unlockTitle
                vehicleType == VehicleType.DEFAULT && orderStage == OrderStage.DRIVE -> R.string.refuel
                else -> R.string.beep_horn
            }
        )
    }
}
