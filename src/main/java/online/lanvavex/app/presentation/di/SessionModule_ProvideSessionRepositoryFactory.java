/*
 * Supplies a SessionRepository from five dependencies (a network executor, the REST API, user
 * settings, a push service and the analytics aggregator) by passing them to
 * SessionModule.provideSessionRepository. get, provideInstance and proxyProvideSessionRepository
 * form a chain. The first passes its stored providers, the second resolves each provider once per
 * call, and the third calls the module and rejects a null result. Nothing is cached, so every get
 * call yields whatever the module returns for the values the providers give at that moment.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;

public final class SessionModule_ProvideSessionRepositoryFactory implements Factory<SessionRepository> {
  private final SessionModule module;

  private final Provider<NetworkExecutor> networkExecutorProvider;

  /**
   * Despite its name, this provider supplies the RestApi that ends up in the module method's
   * restApi parameter.
   */
  private final Provider<RestApi> backendServiceProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<PushService> pushServiceProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  public SessionModule_ProvideSessionRepositoryFactory(
      SessionModule module,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<RestApi> backendServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<PushService> pushServiceProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    this.module = module;
    this.networkExecutorProvider = networkExecutorProvider;
    this.backendServiceProvider = backendServiceProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.pushServiceProvider = pushServiceProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
  }

  @Override
  public SessionRepository get() {
    return provideInstance(module, networkExecutorProvider, backendServiceProvider, userSettingsRepositoryProvider, pushServiceProvider, analyticAggregatorProvider);
  }

  public static SessionRepository provideInstance(
      SessionModule module,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<RestApi> backendServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<PushService> pushServiceProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    // Each provider is read exactly once per call, in the same order as the module method's
    // parameters.
    return proxyProvideSessionRepository(module, networkExecutorProvider.get(), backendServiceProvider.get(), userSettingsRepositoryProvider.get(), pushServiceProvider.get(), analyticAggregatorProvider.get());
  }

  /**
   * Only stores the module and providers; none of the providers is resolved until get is called.
   */
  public static SessionModule_ProvideSessionRepositoryFactory create(
      SessionModule module,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<RestApi> backendServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<PushService> pushServiceProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    return new SessionModule_ProvideSessionRepositoryFactory(module, networkExecutorProvider, backendServiceProvider, userSettingsRepositoryProvider, pushServiceProvider, analyticAggregatorProvider);
  }

  public static SessionRepository proxyProvideSessionRepository(
      SessionModule instance,
      NetworkExecutor networkExecutor,
      RestApi restApi,
      UserSettingsRepository userSettingsRepository,
      PushService pushService,
      AnalyticAggregator analyticAggregator) {
    // Throws NullPointerException with the given message if the module returns null, so callers of
    // get never receive null.
    return Preconditions.checkNotNull(instance.provideSessionRepository(networkExecutor, restApi, userSettingsRepository, pushService, analyticAggregator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
