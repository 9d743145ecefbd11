/*
 * Two kinds of vehicle: scooters, and every other model.
 */
package online.lanvavex.app.DataModels

enum class CarModelType {
    SCOOTER, OTHER
}
