// Stand-in for Firebase Remote Config, old API (com.google.firebase.remoteconfig), not the real library.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigInfo {
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        this.lastFetchStatus = lastFetchStatus;
    }

    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
