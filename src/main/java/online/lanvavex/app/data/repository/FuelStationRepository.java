/*
 * Declares one asynchronous request for fuel stations, answered by a list or a failure.
 */
package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.FuelStationData;

public interface FuelStationRepository {

    void getFuelstation(Callback callback);

    interface Callback {
        void onSuccess(List<FuelStationData> fuelStations);

        void onDataNotAvailable();
    }
}
