/*
 * Supplies a BrandingDataRepository by resolving a RestApi and an AnalyticAggregator from their
 * providers and passing both to ConfigModule.provideBrandingDataRepository. get delegates to
 * provideInstance, which resolves the providers, and then to proxyProvideBrandingDataRepository,
 * which calls the module and rejects a null result.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.BrandingDataRepository;

public final class ConfigModule_ProvideBrandingDataRepositoryFactory implements Factory<BrandingDataRepository> {
  private final ConfigModule module;

  private final Provider<RestApi> restApiProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  public ConfigModule_ProvideBrandingDataRepositoryFactory(ConfigModule module,
      Provider<RestApi> restApiProvider, Provider<AnalyticAggregator> analyticAggregatorProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
  }

  @Override
  public BrandingDataRepository get() {
    // Nothing is cached here; every call resolves both providers and invokes the module method
    // again.
    return provideInstance(module, restApiProvider, analyticAggregatorProvider);
  }

  public static BrandingDataRepository provideInstance(ConfigModule module,
      Provider<RestApi> restApiProvider, Provider<AnalyticAggregator> analyticAggregatorProvider) {
    // restApi is resolved before analyticAggregator; an exception from either one stops the build
    // before the module is called.
    return proxyProvideBrandingDataRepository(module, restApiProvider.get(), analyticAggregatorProvider.get());
  }

  public static ConfigModule_ProvideBrandingDataRepositoryFactory create(ConfigModule module,
      Provider<RestApi> restApiProvider, Provider<AnalyticAggregator> analyticAggregatorProvider) {
    return new ConfigModule_ProvideBrandingDataRepositoryFactory(module, restApiProvider, analyticAggregatorProvider);
  }

  public static BrandingDataRepository proxyProvideBrandingDataRepository(ConfigModule instance,
      RestApi restApi, AnalyticAggregator analyticAggregator) {
    // A null from the module becomes a NullPointerException with this message instead of being
    // handed to the caller.
    return Preconditions.checkNotNull(instance.provideBrandingDataRepository(restApi, analyticAggregator), "Cannot return null from a non-@Nullable @Provides method");
  }
}
