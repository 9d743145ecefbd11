package online.lanvavex.app.data;

import androidx.annotation.Nullable;

import online.lanvavex.app.DataModels.Coordinates;

public interface LocationService {

    /** The last known position of the device, or null when none is known. */
    @Nullable
    Coordinates getLocation();
}
