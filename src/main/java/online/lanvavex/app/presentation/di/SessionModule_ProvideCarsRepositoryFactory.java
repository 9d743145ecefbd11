/*
 * Supplies a CarsRepository from SessionModule.provideCarsRepository, feeding it a RestApi. get()
 * and provideInstance take the RestApi from a provider, while proxyProvideCarsRepository receives
 * it directly.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.CarsRepository;

public  final class SessionModule_ProvideCarsRepositoryFactory implements Factory<CarsRepository> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  public SessionModule_ProvideCarsRepositoryFactory(SessionModule module,
      Provider<RestApi> restApiProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public CarsRepository get() {
    // No instance is cached here: each get() resolves the RestApi and calls the module again. A
    // null repository is rejected with a NullPointerException.
    return Preconditions.checkNotNull(
        module.provideCarsRepository(restApiProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CarsRepository provideInstance(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return proxyProvideCarsRepository(module, restApiProvider.get());
  }

  public static SessionModule_ProvideCarsRepositoryFactory create(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return new SessionModule_ProvideCarsRepositoryFactory(module, restApiProvider);
  }

  /**
   * The RestApi argument is passed through unchecked; only the returned repository is tested for
   * null.
   */
  public static CarsRepository proxyProvideCarsRepository(SessionModule module,
      RestApi restApi) {
    return Preconditions.checkNotNull(
        module.provideCarsRepository(restApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
