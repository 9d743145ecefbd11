/*
 * Serves drive, rent-end and rent-end-forbidden zone lists from one cached backend zone response.
 * Each public getter passes a parser that pulls its list out of that shared response, and the
 * response is fetched again when it is missing, when a refresh was requested, or when the parsed
 * list is empty.
 */
package online.lanvavex.app.data.repository

import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.Zone
import online.lanvavex.app.DataModels.zones.ZoneResponse
import online.lanvavex.app.data.net.RestApi

class ZonesRepositoryImpl(
    private val backendService: RestApi
) : ZonesRepository {

    /**
     * Null until the first successful fetch.
     */
    private var zoneResponse: ZoneResponse? = null

    private fun getZones(callback: ZonesRepository.Callback, action: (ZoneResponse) -> List<Zone>) {
        // The cached response is dropped once when a zone refresh was requested
        if (Constants.isRefreshZone) {
            zoneResponse = null
            // Clearing the flag here means only the first getter call after a refresh request
            // refetches.
            Constants.isRefreshZone = false
        }
        val zones = zoneResponse?.let { action(it) } ?: emptyList()
        // An empty parsed list also triggers a fetch, so a zone kind with no entries reaches the
        // backend on every call.
        if (zones.isEmpty()) {
            backendService.getZones(object : RestApi.ResponseCallback<ZoneResponse> {
                override fun onSuccess(data: ZoneResponse) {
                    zoneResponse = data
                    callback.onSuccess(action(data))
                }

                override fun onDataNotAvailable(code: Int, message: String?) {
                    // The backend code and message are not passed on, and the cache keeps its
                    // previous value.
                    callback.onDataNotAvailable()
                }
            })
        } else {
            callback.onSuccess(zones)
        }
    }

    override fun getDriveZones(callback: ZonesRepository.Callback) {
        getZones(callback, { it.parseDriveZones() })
    }

    override fun getRentEndZones(callback: ZonesRepository.Callback) {
        getZones(callback, { it.parseRentEndZones() })
    }

    override fun getRentEndForbiddenZones(callback: ZonesRepository.Callback) {
        getZones(callback, { it.parseRentEndForbiddenZones() })
    }
}
