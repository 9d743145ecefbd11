/*
 * Supplies a FuelStationRepository by resolving a RestApi and passing it to
 * SessionModule.provideFuelStationRepository. The instance get(), the static provideInstance and
 * the static proxyProvideFuelStationRepository differ only in where the RestApi comes from.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.FuelStationRepository;

public  final class SessionModule_ProvideFuelStationRepositoryFactory implements Factory<FuelStationRepository> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  public SessionModule_ProvideFuelStationRepositoryFactory(SessionModule module,
      Provider<RestApi> restApiProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public FuelStationRepository get() {
    // If the RestApi provider throws, the module is not reached. If the module returns null,
    // checkNotNull throws a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideFuelStationRepository(restApiProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static FuelStationRepository provideInstance(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return proxyProvideFuelStationRepository(module, restApiProvider.get());
  }

  /**
   * Construction only stores references, so the RestApi is resolved only when get() runs.
   */
  public static SessionModule_ProvideFuelStationRepositoryFactory create(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return new SessionModule_ProvideFuelStationRepositoryFactory(module, restApiProvider);
  }

  public static FuelStationRepository proxyProvideFuelStationRepository(SessionModule module,
      RestApi restApi) {
    return Preconditions.checkNotNull(
        module.provideFuelStationRepository(restApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
