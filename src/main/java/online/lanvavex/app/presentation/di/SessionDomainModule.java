/*
 * Dagger module holding the SMS sign-in interactor provider apart from SessionModule.
 * SessionComponent receives it as domainModule and caches what it provides.
 */
package online.lanvavex.app.presentation.di;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.domain.interactor.SmsSignInInteractor;

@Module
class SessionDomainModule {

    /**
     * The RestApi argument is fed from the config part's backend service provider, the same one
     * the session repositories use.
     */
    @Provides
    SmsSignInInteractor provideSignInInteractor(RestApi restApi, SessionRepository sessionRepository,
                                                UserSettingsRepository userSettingsRepository,
                                                AnalyticAggregator analyticAggregator) {
        return new SmsSignInInteractor(restApi, sessionRepository, userSettingsRepository, analyticAggregator);
    }
}
