/*
 * Builds the loading presenter by passing its nine dependencies to the constructor in the same
 * order as the parameters.
 */
package online.lanvavex.app.presentation.di;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.domain.interactor.CheckForAppUpdateUseCase;
import online.lanvavex.app.domain.interactor.SmsSignInInteractor;
import online.lanvavex.app.presentation.presenter.LoadingPresenter;

@Module
class LoadingModule {

    /**
     * LoadingComponent hands the providers to the factory in this same order, so a parameter added
     * or moved here must be matched there.
     */
    @Provides
    LoadingPresenter provideLoadingPresenter(ConfigRepository configRepository,
                                             UserSettingsRepository userSettingsRepository,
                                             SessionRepository sessionRepository,
                                             CheckForAppUpdateUseCase checkForAppUpdateUseCase,
                                             AnalyticAggregator analyticAggregator,
                                             CarBluetoothController carBluetoothController,
                                             BrandingDataRepository brandingDataRepository,
                                             SmsSignInInteractor smsSignInInteractor,
                                             PushService pushService) {
        // No scope is set here; the single presenter for each loading component comes from the
        // DoubleCheck in LoadingComponent.
        return new LoadingPresenter(configRepository, userSettingsRepository, sessionRepository, checkForAppUpdateUseCase,
                analyticAggregator, carBluetoothController, brandingDataRepository, smsSignInInteractor, pushService);
    }
}
