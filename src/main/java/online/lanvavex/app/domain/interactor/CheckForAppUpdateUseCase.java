/*
 * Reports whether the latest app version from the config repository is strictly greater than an
 * installed version number written into execute, and logs both numbers.
 */
package online.lanvavex.app.domain.interactor;

import android.util.Log;

import online.lanvavex.app.data.repository.ConfigRepository;

public class CheckForAppUpdateUseCase {
    private ConfigRepository mConfigRepository;

    public CheckForAppUpdateUseCase(ConfigRepository configRepository) {
        mConfigRepository = configRepository;
    }

    public boolean execute() {
        long latestVersion = mConfigRepository.getLatestAppVersion();
        // Fixed in code rather than read from the package, so the comparison uses whatever number
        // is written here.
        int installedVersion = 5125;
        Log.d("lanvavex", "Latest version - " + latestVersion
                + ";\nInstalled version - " + installedVersion);
        return latestVersion > installedVersion;
    }
}
