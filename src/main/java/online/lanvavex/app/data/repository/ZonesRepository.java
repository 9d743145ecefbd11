/*
 * Declares three asynchronous zone-list requests that share one callback. CheckPenaltyUseCase uses
 * the rent-end list to test where a car stands.
 */
package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.Zone;

/**
 * The drive, rent-end and rent-end-forbidden zones.
 */
public interface ZonesRepository {

    void getDriveZones(Callback callback);

    void getRentEndZones(Callback callback);

    void getRentEndForbiddenZones(Callback callback);

    interface Callback {
        void onSuccess(List<Zone> zones);

        void onDataNotAvailable();
    }
}
