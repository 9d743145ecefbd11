/*
 * Supplies a RestApi by asking ConfigModule.provideBackendService for one, passing it seven
 * dependencies pulled from injected providers. The constructor, or the create helper that just
 * calls it, only stores the module and providers, so nothing is resolved until get runs. get hands
 * everything to provideInstance, which calls get on each provider in declaration order, since Java
 * evaluates arguments left to right. It passes the results to proxyProvideBackendService, which
 * invokes the module method and rejects a null result. A caller of get therefore either receives a
 * non-null RestApi or sees an exception.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.utils.ImageUtils;

public final class ConfigModule_ProvideBackendServiceFactory implements Factory<RestApi> {
  /**
   * Module whose provideBackendService does the actual construction; it is held so that every get
   * call delegates to the same module instance.
   */
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  private final Provider<NetworkConnectivityService> networkConnectivityServiceProvider;

  private final Provider<ConfigRepository> configRepositoryProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<NetworkExecutor> networkExecutorProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  private final Provider<ImageUtils> imageUtilsProvider;

  /**
   * Stores references only and queries no provider here, so building this factory cannot fail
   * because a dependency is not yet available.
   */
  public ConfigModule_ProvideBackendServiceFactory(ConfigModule module,
      Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<ImageUtils> imageUtilsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.networkConnectivityServiceProvider = networkConnectivityServiceProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.networkExecutorProvider = networkExecutorProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
    this.imageUtilsProvider = imageUtilsProvider;
  }

  /**
   * Keeps no cached result: each call resolves all seven providers again and calls the module
   * method again. Whether callers share one RestApi therefore depends on the module method and on
   * how the providers themselves are scoped.
   */
  @Override
  public RestApi get() {
    return provideInstance(module, contextProvider, networkConnectivityServiceProvider,
        configRepositoryProvider, userSettingsRepositoryProvider, networkExecutorProvider, analyticAggregatorProvider, imageUtilsProvider);
  }

  public static RestApi provideInstance(ConfigModule module, Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider, Provider<ImageUtils> imageUtilsProvider) {
    // If any provider's get throws, the later providers are not queried and the module method is
    // never reached.
    return proxyProvideBackendService(module, contextProvider.get(), networkConnectivityServiceProvider.get(), configRepositoryProvider.get(), userSettingsRepositoryProvider.get(), networkExecutorProvider.get(), analyticAggregatorProvider.get(), imageUtilsProvider.get());
  }

  public static ConfigModule_ProvideBackendServiceFactory create(ConfigModule module,
      Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<ImageUtils> imageUtilsProvider) {
    return new ConfigModule_ProvideBackendServiceFactory(module, contextProvider, networkConnectivityServiceProvider, configRepositoryProvider, userSettingsRepositoryProvider, networkExecutorProvider, analyticAggregatorProvider, imageUtilsProvider);
  }

  public static RestApi proxyProvideBackendService(ConfigModule instance, Context context,
      NetworkConnectivityService networkConnectivityService,
      ConfigRepository configRepository, UserSettingsRepository userSettingsRepository, NetworkExecutor networkExecutor, AnalyticAggregator analyticAggregator, ImageUtils imageUtils) {
    // Preconditions.checkNotNull throws a NullPointerException carrying this message when the
    // module returns null, so a null shows up at injection time rather than later when the RestApi
    // is used.
    return Preconditions.checkNotNull(instance.provideBackendService(context, networkConnectivityService, configRepository, userSettingsRepository, networkExecutor,  analyticAggregator, imageUtils), "Cannot return null from a non-@Nullable @Provides method");
  }
}
