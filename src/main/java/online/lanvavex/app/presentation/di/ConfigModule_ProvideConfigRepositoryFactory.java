/*
 * Supplies a ConfigRepository by handing a Context, a NetworkConnectivityService and a
 * UserSettingsRepository, each pulled from its provider, to ConfigModule.provideConfigRepository.
 * Construction only stores the module and providers, so nothing is resolved until get. get passes
 * through provideInstance, which resolves the three providers in order, to
 * proxyProvideConfigRepository, which calls the module and turns a null result into an exception.
 * ConfigRepository is also a type that the RestApi and LoadingPresenter factories in this package
 * take as an input.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;

public final class ConfigModule_ProvideConfigRepositoryFactory implements Factory<ConfigRepository> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  private final Provider<NetworkConnectivityService> networkConnectivityServiceProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  public ConfigModule_ProvideConfigRepositoryFactory(ConfigModule module,
      Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.networkConnectivityServiceProvider = networkConnectivityServiceProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
  }

  @Override
  public ConfigRepository get() {
    // No result is kept: each call builds through the module again, so sharing one
    // ConfigRepository relies on scoping outside this class.
    return provideInstance(module, contextProvider, networkConnectivityServiceProvider, userSettingsRepositoryProvider);
  }

  public static ConfigRepository provideInstance(ConfigModule module,
      Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    // Providers are queried left to right, first context, then network connectivity, then user
    // settings; a throw from one skips the rest.
    return proxyProvideConfigRepository(module, contextProvider.get(), networkConnectivityServiceProvider.get(), userSettingsRepositoryProvider.get());
  }

  public static ConfigModule_ProvideConfigRepositoryFactory create(ConfigModule module,
      Provider<Context> contextProvider,
      Provider<NetworkConnectivityService> networkConnectivityServiceProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    return new ConfigModule_ProvideConfigRepositoryFactory(module, contextProvider, networkConnectivityServiceProvider, userSettingsRepositoryProvider);
  }

  public static ConfigRepository proxyProvideConfigRepository(ConfigModule instance,
      Context context, NetworkConnectivityService networkConnectivityService,
      UserSettingsRepository userSettingsRepository) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideConfigRepository(context, networkConnectivityService, userSettingsRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
