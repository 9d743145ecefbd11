/*
 * Builds the registration presenter from three use cases made here plus shared session, config and
 * app providers. The three local providers are plain lambdas, not wrapped in DoubleCheck, so each
 * get makes a new use case. The presenter itself is built once through RegistrationModule and
 * reused.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.domain.interactor.LoginInteractor;
import online.lanvavex.app.domain.interactor.RegisterUserUseCase;
import online.lanvavex.app.domain.interactor.UnfinishedRegistrationUseCase;
import online.lanvavex.app.domain.interactor.ValidateRegistrationInputUseCase;
import online.lanvavex.app.presentation.presenter.RegistrationPresenter;

/** The registration form; its presenter is one per component (@ActivityScope). */
public final class RegistrationComponent {

    private final Provider<RegistrationPresenter> registrationPresenterProvider;

    RegistrationComponent(SessionComponent session, RegistrationModule module) {
        ConfigComponent config = session.config;
        ApplicationComponent app = session.app;
        // Each validator gets its own new LoginInteractor.
        Provider<ValidateRegistrationInputUseCase> validateProvider = () -> new ValidateRegistrationInputUseCase(new LoginInteractor());
        // Receives the session's cached repository, the same instance other screens of this
        // session get.
        Provider<RegisterUserUseCase> registerProvider = () -> new RegisterUserUseCase(config.getBackendService(), session.getSessionRepository());
        Provider<UnfinishedRegistrationUseCase> unfinishedProvider =
                () -> new UnfinishedRegistrationUseCase(config.getBackendService(), app.getAnalyticAggregator());
        // The providers are handed over unopened. The factory calls each one only when the
        // presenter is first requested, so no use case exists before then.
        registrationPresenterProvider = DoubleCheck.provider(RegistrationModule_ProvideRegistrationPresenterFactory.create(module,
                app.userSettingsRepositoryProvider, config.brandingDataRepositoryProvider, validateProvider, registerProvider,
                session.attachBankCardUseCaseProvider, app.analyticAggregatorProvider, unfinishedProvider));
    }

    public RegistrationPresenter getRegistrationPresenter() {
        return registrationPresenterProvider.get();
    }
}
