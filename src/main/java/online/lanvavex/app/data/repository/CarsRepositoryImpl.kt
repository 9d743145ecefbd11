/*
 * Fetches the car list from RestApi and relays it. The specification is not passed on, and a
 * backend failure loses its code and message, reaching the callback only as onDataNotAvailable.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.data.net.RestApi

class CarsRepositoryImpl(private val backendService: RestApi) : CarsRepository {

    override fun getCars(specification: CarsRepository.Specification, callback: CarsRepository.Callback) {
        backendService.getCars(object : RestApi.ResponseCallback<List<CarData>> {
            override fun onSuccess(data: List<CarData>) = callback.onSuccess(data)
            override fun onDataNotAvailable(code: Int, message: String?) = callback.onDataNotAvailable()
        })
    }
}
