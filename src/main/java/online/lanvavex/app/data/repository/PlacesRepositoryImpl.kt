/*
 * Fetches the places from RestApi and relays the list unchanged. The specification is not passed
 * on, and a failure loses its code and message, arriving only as onDataNotAvailable.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.DataModels.Place
import online.lanvavex.app.data.net.RestApi

class PlacesRepositoryImpl(private val backendService: RestApi) : PlacesRepository {

    override fun getPlaces(specification: PlacesRepository.Specification, callback: PlacesRepository.Callback) {
        backendService.getPlaces(object : RestApi.ResponseCallback<List<Place>> {
            override fun onSuccess(data: List<Place>) = callback.onSuccess(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }
}
