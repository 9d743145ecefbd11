/*
 * Vehicle kinds the car card tells apart; in CurrentRateView only DEFAULT and SCOOTER change the
 * button label.
 */
package online.lanvavex.app.widgets.CarCard

enum class VehicleType { DEFAULT, SCOOTER, UNKNOWN }
