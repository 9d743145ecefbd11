/*
 * Decides whether to prompt for an app rating by counting down a number kept in the settings
 * repository; once userRatedApp has recorded a rating, it never prompts again.
 */
package online.lanvavex.app.domain.interactor;

import android.util.Log;

import online.lanvavex.app.data.repository.UserSettingsRepository;

public class RateAppInteractor {
    private UserSettingsRepository mUserSettingsRepository;

    public RateAppInteractor(UserSettingsRepository userSettingsRepository) {
        mUserSettingsRepository = userSettingsRepository;
    }

    public boolean isNeedToAskRateApp() {
        if (mUserSettingsRepository.isAppRated()) {
            return false;
        } else {
            // Each call lowers the stored count by one: from a stored 5, the calls save 4, 3, 2
            // and 1 and return false, and the fifth returns true and saves 3, so later prompts
            // come every third call.
            int nextRateAppRequest = mUserSettingsRepository.getNextRateAppRequestIn() - 1;
            Log.d("lanvavex", "NextRateAppRequestIn " + nextRateAppRequest);
            if (nextRateAppRequest <= 0) {
                mUserSettingsRepository.setNextRateAppRequestIn(3);
                return true;
            } else {
                mUserSettingsRepository.setNextRateAppRequestIn(nextRateAppRequest);
                return false;
            }
        }
    }

    public void userRatedApp() {
        mUserSettingsRepository.setIsAppRated(true);
    }
}
