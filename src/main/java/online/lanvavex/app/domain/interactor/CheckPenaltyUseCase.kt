package online.lanvavex.app.domain.interactor

import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.data.repository.ZonesRepository

/**
 * Before the rent is finished: the car of the order, with its position freshly loaded, must stand
 * inside a rent-end zone; otherwise finishing there breaks the parking rules.
 */
class CheckPenaltyUseCase(private val sessionRepository: SessionRepository, private val zonesRepository: ZonesRepository) {

    fun execute(callback: Callback) {
        sessionRepository.refreshUserData(object : SessionRepository.RefreshCallback {
            override fun onSuccess(sessionData: SessionData) {
                val car = sessionRepository.car()
                if (car == null) {
                    callback.onResult(emptyList())
                    return
                }
                val position = Coordinates(car.lat, car.lon)
                zonesRepository.getRentEndZones(object : ZonesRepository.Callback {
                    override fun onSuccess(zones: List<Zone>) {
                        val inside = zones.isEmpty() || zones.any { contains(it.coordinates, position) }
                        callback.onResult(if (inside) emptyList() else listOf(Callback.Penalty()))
                    }

                    override fun onDataNotAvailable() = callback.onDataNotAvailable()
                })
            }

            override fun onLoggedOut() = callback.onLoggedOut()

            override fun onDataNotAvailable(retryIsProbablyHelpful: Boolean) = callback.onDataNotAvailable()
        })
    }

    /** Ray casting: whether the point lies inside the polygon. */
    private fun contains(polygon: List<Coordinates>, point: Coordinates): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
                    point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    interface Callback {
        fun onResult(penalties: List<Penalty>)
        fun onDataNotAvailable()
        fun onLoggedOut()

        /** Finishing the rent where the car stands breaks the parking rules. */
        class Penalty
    }
}
