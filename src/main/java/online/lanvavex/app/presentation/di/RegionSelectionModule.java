/*
 * Dagger module whose single provider wraps the user settings repository in a region selection
 * presenter. It keeps no state, so any one instance behaves the same.
 */
package online.lanvavex.app.presentation.di;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.presenter.RegionSelectionPresenter;

@Module
class RegionSelectionModule {

    @Provides
    RegionSelectionPresenter provideRegistrationPresenter(UserSettingsRepository userSettingsRepository) {
        return new RegionSelectionPresenter(userSettingsRepository);
    }
}
