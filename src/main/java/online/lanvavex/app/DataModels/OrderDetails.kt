/*
 * Describes an order in detail: summary times, costs and mileage, the car, a list of timed events
 * and a list of payments. Every constructor argument has a default, so each class can be built
 * with no arguments; unlike data classes, none has a generated equals or copy.
 */
package online.lanvavex.app.DataModels

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class OrderDetails (
    val bookDateTime:String = "",
    val driveMinutes: Int = 0,
    val endDateTime: String = "",
    val freeBookMinutes: Int = 0,
    val overrun: String = "",
    val overrunCost: String = "",
    val parkMinutes: Int = 0,
    val totalCost: String = "",
    val totalRun: String = "",
    val car: Car = Car(),
    val events: List<Event> = emptyList(),
    val payments: List<Payment> = emptyList()) {

    class Event(
        val carTicket: String = "",
        val dateTime: String = "",
        val dateTimeValue: String = "",
        val eventType: String = "",
        val eventTypeValue: Int = 0,
        val lat: Double = 0.0,
        val lon: Double = 0.0,
        val periodCost: String = "",
        val rate: String = "",
        val rateInKops: Int = 0,
        val rateName: String = "",
        val timeDelta: Int = 0,
        val timeDeltaSeconds: Int = 0
    ) {
        /**
         * Groups the integer constants 0 to 4 under an annotation with SOURCE retention, so the
         * annotation is dropped at compile time while the constants stay usable.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class EventType {
            companion object {
                const val BOOK = 0
                const val DRIVE = 1
                const val PARK = 2
                const val FINISH_RENT = 3
                const val INSPECT = 4
            }
        }
    }

    class Payment(
        val bonusesAmount: String = "",
        val cardAmount: String? = null,
        val dateTime: String = "",
        val description: String = ""
    )

    class Car(
        val brand: String = "",
        val color: String? = null,
        val licencePlate: String = "",
        val model: String = "",
        val modelImageId: String = ""
    )
}
