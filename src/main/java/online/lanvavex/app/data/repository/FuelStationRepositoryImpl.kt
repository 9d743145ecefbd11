/*
 * Fetches the fuel stations from RestApi and relays the list unchanged. A backend failure loses
 * its code and message and reaches the callback only as onDataNotAvailable.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.DataModels.FuelStationData
import online.lanvavex.app.data.net.RestApi

class FuelStationRepositoryImpl(private val backendService: RestApi) : FuelStationRepository {

    override fun getFuelstation(callback: FuelStationRepository.Callback) {
        backendService.getFuelstation(object : RestApi.ResponseCallback<List<FuelStationData>> {
            override fun onSuccess(data: List<FuelStationData>) = callback.onSuccess(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }
}
