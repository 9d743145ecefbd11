/*
 * Supplies a PushService by resolving a RestApi, a UserSettingsRepository, an AnalyticAggregator
 * and a PushIdService from their providers and passing all four to
 * ConfigModule.providePushService. Construction, directly or through create, just stores the
 * references. get calls provideInstance, which queries the providers in that order, and then
 * proxyProvidePushService, which calls the module and turns a null result into an exception.
 * PushService is one of the inputs the LoadingPresenter factory takes.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.push.PushIdService;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.UserSettingsRepository;

public final class ConfigModule_ProvidePushServiceFactory implements Factory<PushService> {
  private final ConfigModule module;

  private final Provider<RestApi> restApiProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  private final Provider<PushIdService> pushIdServiceProvider;

  public ConfigModule_ProvidePushServiceFactory(ConfigModule module,
      Provider<RestApi> restApiProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<PushIdService> pushIdServiceProvider) {
    // Providers are kept unresolved, so their dependencies are only built when get is called.
    this.module = module;
    this.restApiProvider = restApiProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
    this.pushIdServiceProvider = pushIdServiceProvider;
  }

  @Override
  public PushService get() {
    // Each call rebuilds through the module; whether PushService instances are shared is decided
    // by the module and by the providers' own scoping.
    return provideInstance(module, restApiProvider, userSettingsRepositoryProvider, analyticAggregatorProvider, pushIdServiceProvider);
  }

  public static PushService provideInstance(ConfigModule module, Provider<RestApi> restApiProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<PushIdService> pushIdServiceProvider) {
    // RestApi is resolved first and PushIdService last; if any provider throws, the later ones are
    // skipped and the module is not called.
    return proxyProvidePushService(module, restApiProvider.get(), userSettingsRepositoryProvider.get(), analyticAggregatorProvider.get(), pushIdServiceProvider.get());
  }

  public static ConfigModule_ProvidePushServiceFactory create(ConfigModule module,
      Provider<RestApi> restApiProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<PushIdService> pushIdServiceProvider) {
    return new ConfigModule_ProvidePushServiceFactory(module, restApiProvider, userSettingsRepositoryProvider, analyticAggregatorProvider, pushIdServiceProvider);
  }

  public static PushService proxyProvidePushService(ConfigModule instance, RestApi restApi,
      UserSettingsRepository userSettingsRepository, AnalyticAggregator analyticAggregator,
      PushIdService pushIdService) {
    // Throws NullPointerException with this message if providePushService returns null.
    return Preconditions.checkNotNull(instance.providePushService(restApi, userSettingsRepository, analyticAggregator, pushIdService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
