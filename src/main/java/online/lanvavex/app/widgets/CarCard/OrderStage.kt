/*
 * Stages of a car order; CurrentRateView checks for DRIVE when labelling its action button.
 */
package online.lanvavex.app.widgets.CarCard

enum class OrderStage { NO_ORDER, BOOK, INSPECT, PARK, DRIVE }
