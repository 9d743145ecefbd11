/*
 * Requests a walking route between two points; Callback receives the route or onDataNotAvailable.
 */
package online.lanvavex.app.data;

import online.lanvavex.app.DataModels.Coordinates;
import online.lanvavex.app.widgets.map.model.Route;

/**
 * Builds walking routes.
 */
public interface MapService {

    void getRoute(Coordinates from, Coordinates to, Callback<Route> callback);

    interface Callback<T> {
        void onSuccess(T data);

        void onDataNotAvailable();
    }
}
