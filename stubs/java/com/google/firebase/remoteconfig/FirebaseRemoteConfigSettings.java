// Stand-in for Firebase Remote Config, old API (com.google.firebase.remoteconfig), not the real library.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    /**
     * The value is stored only; there is no isDeveloperModeEnabled getter as in the library.
     */
    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static final class Builder {
        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
