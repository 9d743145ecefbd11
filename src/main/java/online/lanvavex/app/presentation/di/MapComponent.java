/*
 * Assembles the map presenter from 21 collaborators taken from the session, config and app parts.
 * The lambda runs on the first getMapPresenter call, and every later call returns that result.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.data.executor.HandlerSchedulerImpl;
import online.lanvavex.app.presentation.presenter.MapPresenter;

/** The map screen; its presenter is one per component (@ActivityScope). */
public final class MapComponent {

    private final Provider<MapPresenter> mapPresenterProvider;

    MapComponent(SessionComponent session) {
        // Because DoubleCheck runs this once, the use cases made by the session's new... helpers
        // and the HandlerSchedulerImpl are built once, for this one presenter. The repositories
        // read from session providers are the same cached instances other screens of that session
        // get.
        mapPresenterProvider = DoubleCheck.provider((Provider<MapPresenter>) () -> {
            ConfigComponent config = session.config;
            ApplicationComponent app = session.app;
            return new MapPresenter(config.getConfigRepository(), session.getSessionRepository(),
                    app.getUserSettingsRepository(), config.getBrandingDataRepository(),
                    session.attachBankCardUseCaseProvider.get(), session.newCheckPenaltyUseCase(),
                    session.newCarBookingInteractor(), app.getNetworkConnectivityService(), new HandlerSchedulerImpl(),
                    session.placesRepositoryProvider.get(), session.zonesRepositoryProvider.get(),
                    session.carsRepositoryProvider.get(), session.fuelStationRepositoryProvider.get(),
                    session.newPayDebtUseCase(), app.getAnalyticAggregator(), app.getCarBluetoothController(),
                    session.newLogoutUseCase(), app.mapServiceProvider.get(), app.locationServiceProvider.get(),
                    app.featuresManagerProvider.get(), config.getBackendService());
        });
    }

    /**
     * Each call after the first returns the presenter already built, with whatever state it has
     * gathered.
     */
    public MapPresenter getMapPresenter() {
        return mapPresenterProvider.get();
    }
}
