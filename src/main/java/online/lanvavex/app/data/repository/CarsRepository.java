package online.lanvavex.app.data.repository;

import java.util.List;

import online.lanvavex.app.DataModels.CarData;

public interface CarsRepository {

    void getCars(Specification specification, Callback callback);

    /** Which cars to get; no criteria yet: all cars the backend lists. */
    class Specification {
    }

    interface Callback {
        void onSuccess(List<CarData> cars);

        void onDataNotAvailable();
    }
}
