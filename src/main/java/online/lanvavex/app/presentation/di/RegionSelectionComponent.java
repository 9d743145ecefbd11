/*
 * Supplies the region selection presenter. It is built on first request through
 * RegionSelectionModule from the app's user settings repository provider and reused for the
 * component's lifetime.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.presentation.presenter.RegionSelectionPresenter;

/** The region (city) choice. */
public final class RegionSelectionComponent {

    private final Provider<RegionSelectionPresenter> regionSelectionPresenterProvider;

    RegionSelectionComponent(ApplicationComponent app, RegionSelectionModule module) {
        // Only the application component is needed here; no session or config part is read.
        regionSelectionPresenterProvider = DoubleCheck.provider(
                RegionSelectionModule_ProvideRegistrationPresenterFactory.create(module, app.userSettingsRepositoryProvider));
    }

    public RegionSelectionPresenter getRegionSelectionPresenter() {
        return regionSelectionPresenterProvider.get();
    }
}
