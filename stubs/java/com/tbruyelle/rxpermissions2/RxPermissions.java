// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), not the real library.
// The permission dialog is a device: every requested permission comes back granted.
package com.tbruyelle.rxpermissions2;

import androidx.fragment.app.FragmentActivity;
import io.reactivex.Observable;

public class RxPermissions {
    public RxPermissions(FragmentActivity activity) {
    }

    /** Emits true once (all granted), then completes. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.just(true);
    }

    /** Emits one granted Permission per name, in order, then completes. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.fromArray(permissions).map(name -> new Permission(name, true, false));
    }
}
