/*
 * Wires the loading presenter from the provider fields of the session, config and application
 * components. DoubleCheck caches the presenter for the life of this component, which ends when
 * Injector drops it.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.domain.interactor.CheckForAppUpdateUseCase;
import online.lanvavex.app.presentation.presenter.LoadingPresenter;

/** The loading screen, until it is destroyed. */
public final class LoadingComponent {

    private final Provider<LoadingPresenter> loadingPresenterProvider;

    LoadingComponent(SessionComponent session, LoadingModule module) {
        ConfigComponent config = session.config;
        ApplicationComponent app = session.app;
        // A plain lambda with no caching, so each get() builds a new update-check use case from
        // the config repository.
        Provider<CheckForAppUpdateUseCase> checkForAppUpdateUseCaseProvider =
                () -> new CheckForAppUpdateUseCase(config.getConfigRepository());
        loadingPresenterProvider = DoubleCheck.provider(LoadingModule_ProvideLoadingPresenterFactory.create(module,
                config.configRepositoryProvider, app.userSettingsRepositoryProvider, session.sessionRepositoryProvider,
                checkForAppUpdateUseCaseProvider, app.analyticAggregatorProvider, app.carBluetoothControllerProvider,
                config.brandingDataRepositoryProvider, session.smsSignInInteractorProvider, config.pushServiceProvider));
    }

    public LoadingPresenter getLoadingPresenter() {
        return loadingPresenterProvider.get();
    }
}
