package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.Place;

public interface PlacesRepository {

    void getPlaces(Specification specification, Callback callback);

    /** Which places to get; no criteria yet: all places the backend lists. */
    class Specification {
    }

    interface Callback {
        void onSuccess(List<Place> places);

        void onDataNotAvailable();
    }
}
