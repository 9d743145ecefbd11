/*
 * Supplies the device's push token as one asynchronous Single value.
 */
package online.lanvavex.app.data.push;

import io.reactivex.Single;

public interface PushIdService {
    Single<String> getToken();
}
