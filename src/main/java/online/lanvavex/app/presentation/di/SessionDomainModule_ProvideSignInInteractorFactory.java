/*
 * Supplies an SmsSignInInteractor by resolving a RestApi, a SessionRepository, a
 * UserSettingsRepository and an AnalyticAggregator and passing them to
 * SessionDomainModule.provideSignInInteractor. get() draws on providers fixed at construction,
 * provideInstance on providers given as arguments, and proxyProvideSignInInteractor on instances
 * the caller already has. Every route runs the module method through the same null check, so a
 * missing interactor fails at the point of supply.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.domain.interactor.SmsSignInInteractor;

public  final class SessionDomainModule_ProvideSignInInteractorFactory implements Factory<SmsSignInInteractor> {
  private final SessionDomainModule module;

  private final Provider<RestApi> restApiProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  public SessionDomainModule_ProvideSignInInteractorFactory(SessionDomainModule module,
      Provider<RestApi> restApiProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
  }

  @Override
  public SmsSignInInteractor get() {
    // The resolution order is REST API, session repository, user settings, then analytics. A
    // provider that throws stops the later ones from being asked and leaves the module uncalled.
    // No result is kept, so each get() asks the module again.
    return Preconditions.checkNotNull(
        module.provideSignInInteractor(restApiProvider.get(), sessionRepositoryProvider.get(), userSettingsRepositoryProvider.get(), analyticAggregatorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SmsSignInInteractor provideInstance(SessionDomainModule module,
      Provider<RestApi> restApiProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    return proxyProvideSignInInteractor(module, restApiProvider.get(), sessionRepositoryProvider.get(), userSettingsRepositoryProvider.get(), analyticAggregatorProvider.get());
  }

  /**
   * Static entry point that only builds the factory. Dependencies stay unresolved until get() is
   * called on the returned object.
   */
  public static SessionDomainModule_ProvideSignInInteractorFactory create(SessionDomainModule module,
      Provider<RestApi> restApiProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    return new SessionDomainModule_ProvideSignInInteractorFactory(module, restApiProvider, sessionRepositoryProvider, userSettingsRepositoryProvider, analyticAggregatorProvider);
  }

  /**
   * With instances passed directly, the null check applies only to the module's return value, not
   * to these arguments.
   */
  public static SmsSignInInteractor proxyProvideSignInInteractor(SessionDomainModule module,
      RestApi restApi,
      SessionRepository sessionRepository,
      UserSettingsRepository userSettingsRepository,
      AnalyticAggregator analyticAggregator) {
    return Preconditions.checkNotNull(
        module.provideSignInInteractor(restApi, sessionRepository, userSettingsRepository, analyticAggregator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
