/*
 * Displays the details of one order. The order id comes from the launching intent and keys an
 * injected component that supplies the presenter. onCreate builds the toolbar and two lists with
 * empty adapters, and it can hide the duration rows. The presenter then calls showOrderDetails,
 * which fills in the car, totals, minutes, event and payment rows, and an optional order date. The
 * component is released in onStop only when the activity is finishing. The map and loading
 * callbacks do nothing.
 */
package online.lanvavex.app.presentation.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import online.lanvavex.app.DataModels.OrderDetails
import online.lanvavex.app.R
import online.lanvavex.app.ServerConnectors.CarImageCache
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.OrderDetailsPresenter
import online.lanvavex.app.presentation.view.OrderDetailsView

class OrderDetailsActivity : BaseLanvavexMvpActivity(), OrderDetailsView {
    override fun getStartReceiver() = false
    /**
     * Both adapters are created in onCreate. Reading them before that throws
     * UninitializedPropertyAccessException, so showOrderDetails relies on onCreate having run to
     * the end.
     */
    private lateinit var eventAdapter: EventsRecyclerViewAdapter
    private lateinit var paymentsAdapter: PaymentsRecyclerViewAdapter

    @InjectPresenter
    lateinit var orderDetailsPresenter: OrderDetailsPresenter

    /**
     * Moxy calls this to build the presenter. getStringExtra returns null when the intent has no
     * EXTRA_ORDER_ID, and that null is passed on to the component as it is.
     */
    @ProvidePresenter
    fun provideOrderDetailsPresenter(): OrderDetailsPresenter {
        val orderId = intent.getStringExtra(EXTRA_ORDER_ID)
        val component = Injector.getInstance().provideOrderDetailsComponent(orderId)
        return component.orderDetailsPresenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On abort the method returns before the layout, toolbar and adapters are set up.
        if (shouldAbort()) return
        setContentView(R.layout.activity_order_details)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // The `!!` cannot fail here, because the toolbar was installed as the action bar on the
        // line before.
        val ab = supportActionBar!!
        ab.title = ""
        ab.setDisplayShowHomeEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        // The title text is blank, and a resource flag decides whether the title area is shown at
        // all.
        ab.setDisplayShowTitleEnabled(resources.getBoolean(R.bool.showToolbarTitle))

        val detailingLayoutManager = LinearLayoutManager(this)
        (findViewById(R.id.detailingList) as RecyclerView).layoutManager = detailingLayoutManager
        (findViewById(R.id.detailingList) as RecyclerView).setNestedScrollingEnabled(false);
        // Each list starts with an empty list. showOrderDetails later swaps in the order's events
        // and payments.
        eventAdapter = EventsRecyclerViewAdapter(ArrayList())
        (findViewById(R.id.detailingList) as RecyclerView).adapter = eventAdapter

        val paymentsLayoutManager = LinearLayoutManager(this)
        (findViewById(R.id.paymentsList) as RecyclerView).layoutManager = paymentsLayoutManager
        (findViewById(R.id.paymentsList) as RecyclerView).setNestedScrollingEnabled(false);
        paymentsAdapter = PaymentsRecyclerViewAdapter(ArrayList())
        (findViewById(R.id.paymentsList) as RecyclerView).adapter = paymentsAdapter

        // One resource flag hides all three labels together with their minute values.
        if (resources.getBoolean(R.bool.hide_duration_from_ride_reports)) {
            findViewById<TextView>(R.id.rentLabel).visibility = View.GONE
            findViewById<TextView>(R.id.parkLabel).visibility = View.GONE
            findViewById<TextView>(R.id.driveLabel).visibility = View.GONE
            findViewById<TextView>(R.id.bookMinutes).visibility = View.GONE
            findViewById<TextView>(R.id.parkMinutes).visibility = View.GONE
            findViewById<TextView>(R.id.driveMinutes).visibility = View.GONE
        }
    }

    override fun showMapError() {
    }

    override fun showRouteMap(imageBytes: ByteArray) {
    }

    override fun showOrderDetails(orderDetails: OrderDetails) {
        CarImageCache.setCarImage(orderDetails.car.modelImageId, findViewById(R.id.carImage) as ImageView)

        (findViewById(R.id.carDescription) as TextView).text = with(orderDetails.car) {
            // The colour is prefixed only when the flag is set and colour is non-null. For
            // example, with the flag on, colour "Red", brand "Kia" and model "Rio" give "Red Kia
            // Rio". A null colour or the flag off gives "Kia Rio".
            var description = (if (resources.getBoolean(R.bool.show_color_in_ride_details)) color?.plus(" ") ?: "" else "") +
                    "${brand} $model"
            // toUpperCase uses the default locale, so "Red Kia Rio" becomes "RED KIA RIO".
            if (resources.getBoolean(R.bool.uppercaseCarName)) description = description.toUpperCase()
            description
        }

        (findViewById(R.id.carRegNumber) as TextView).text = orderDetails.car.licencePlate

        (findViewById(R.id.totalRunDistance) as TextView).text = orderDetails.totalRun
        (findViewById(R.id.totalCost) as TextView).text = orderDetails.totalCost

        // This is a local extension, so 12 minutes renders as "12 " followed by the minutes
        // string.
        fun TextView.setMinutes(minutes: Int) {
            // Inside the extension, `resources` resolves to the TextView's own resources, not the
            // activity's.
            val resources = resources
            text = "$minutes ${resources.getString(R.string.minutes)}"
        }

        (findViewById(R.id.bookMinutes) as TextView).setMinutes(orderDetails.freeBookMinutes)
        (findViewById(R.id.parkMinutes) as TextView).setMinutes(orderDetails.parkMinutes)
        (findViewById(R.id.driveMinutes) as TextView).setMinutes(orderDetails.driveMinutes)

        // setDataSet only replaces the list reference. Without notifyDataSetChanged, the
        // RecyclerView keeps drawing the old rows.
        eventAdapter.setDataSet(orderDetails.events)
        eventAdapter.notifyDataSetChanged()

        // With no payments, the label gets a second line holding the "none" string.
        if (orderDetails.payments.isEmpty())
            (findViewById(R.id.paymentsLabel) as TextView).text =  getString(R.string.payments_and_charges) + "\n" + getString(R.string.none)
        paymentsAdapter.setDataSet(orderDetails.payments)
        paymentsAdapter.notifyDataSetChanged()

        // A resource flag gates this block. It reparses the booking time from "dd.MM.yyyy
        // HH:mm:ss" and shows it as "dd MMMM yyyy, HH:mm", which has a month name in the default
        // locale and no seconds.
        if (resources.getBoolean(R.bool.mangoo)) {
            val bookDateTime = orderDetails.bookDateTime
            val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            var date: Date? = null
            try {
                date = simpleDateFormat.parse(bookDateTime)
            } catch (e: ParseException) {
                // A ParseException is only logged, which leaves date null.
                e.printStackTrace()
            }
            // The order date is only shown when the booking time could be parsed
            if (date != null) {
                val dt = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault()).format(date)
                findViewById<TextView>(R.id.orderDateText).visibility = View.VISIBLE
                val orderDateText = findViewById(R.id.orderDateText) as TextView
                orderDateText.text = dt
            }
        }
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun onStop() {
        super.onStop()
        // The component is released only when the activity is really finishing. A rotation or a
        // move to the background keeps it, so the same presenter is reused.
        if (isFinishing) Injector.getInstance().destroyOrderDetailsComponent()
    }

    /**
     * The adapter reads whatever list it currently holds. setDataSet swaps that list, and the
     * caller must notify the adapter afterwards.
     */
    private inner class EventsRecyclerViewAdapter(private var events: List<OrderDetails.Event>)
        : RecyclerView.Adapter<EventsRecyclerViewAdapter.EventViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
            // layoutInflater is the activity's, which this inner class can reach. The row is
            // inflated unattached so that RecyclerView can add it.
            val view = layoutInflater.inflate(R.layout.detailing_list_item, parent, false)
            return EventViewHolder(view)
        }

        override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
            // RecyclerView only asks for positions below getItemCount, so the index stays within
            // the list.
            holder.setDataItem(events[position])
        }

        override fun getItemCount(): Int {
            return events.size
        }

        fun setDataSet(events: List<OrderDetails.Event>) {
            this.events = events
        }

        inner class EventViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

            /**
             * The debug string adds the row's cost text.
             */
            override fun toString(): String {
                return super.toString() + " '" + (view.findViewById(R.id.totalCost) as TextView).text + "'"
            }

            /**
             * The same holder is rebound as rows scroll. Both branches set every field, so no text
             * is left over from an earlier event.
             */
            fun setDataItem(event: OrderDetails.Event) {
                (view.findViewById(R.id.eventType) as TextView).text = event.eventType
                (view.findViewById(R.id.dateTime) as TextView).text = event.dateTime

                // periodCost is compared with the literal text "null". Such events fill only the
                // type and time, and the cost and calculation are cleared.
                if (event.periodCost != "null") {
                    (view.findViewById(R.id.totalCost) as TextView).text = event.periodCost
                    (view.findViewById(R.id.calculation) as TextView).text = getString(R.string.detailing_calculation, event.timeDelta, event.timeDeltaSeconds, event.rate)
                } else {
                    (view.findViewById(R.id.totalCost) as TextView).text = ""
                    (view.findViewById(R.id.calculation) as TextView).text = ""
                }
            }
        }
    }

    /**
     * This adapter follows the same swap-then-notify pattern as the events adapter.
     */
    private inner class PaymentsRecyclerViewAdapter(private var payments: List<OrderDetails.Payment>)
        : RecyclerView.Adapter<PaymentsRecyclerViewAdapter.PaymentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder {
            val view = layoutInflater.inflate(R.layout.payment_list_item, parent, false)
            return PaymentViewHolder(view)
        }

        override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
            holder.setDataItem(payments[position])
        }

        override fun getItemCount(): Int {
            return payments.size
        }

        fun setDataSet(payments: List<OrderDetails.Payment>) {
            this.payments = payments
        }

        inner class PaymentViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            override fun toString(): String {
                return super.toString() + " '" + (findViewById(R.id.totalCost) as TextView).text + "'"
            }

            /**
             * Description and time are always written. Each amount is written only when it has
             * text.
             */
            fun setDataItem(payment: OrderDetails.Payment) {
                (view.findViewById(R.id.comment) as TextView).text = payment.description
                (view.findViewById(R.id.dateTime) as TextView).text = payment.dateTime

                if (!payment.cardAmount.isNullOrEmpty())
                    (view.findViewById(R.id.cardPayment) as TextView).text = payment.cardAmount

                if (payment.bonusesAmount.length > 0)
                    (view.findViewById(R.id.bonusesPayment) as TextView).text = payment.bonusesAmount
            }
        }
    }

    companion object {
        /**
         * This is the intent extra key that provideOrderDetailsPresenter reads the order id from.
         */
        const val EXTRA_ORDER_ID = "order_id"
    }
}
