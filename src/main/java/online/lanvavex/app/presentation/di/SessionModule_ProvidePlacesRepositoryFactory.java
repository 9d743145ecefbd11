/*
 * Builds a PlacesRepository on demand: get forwards to provideInstance, which takes a RestApi from
 * its provider and passes it to SessionModule.providePlacesRepository through the static proxy
 * method. No built instance is kept here, so each get call asks the provider and the module again,
 * and any reuse depends on how they behave.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.PlacesRepository;

public final class SessionModule_ProvidePlacesRepositoryFactory implements Factory<PlacesRepository> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  public SessionModule_ProvidePlacesRepositoryFactory(
      SessionModule module, Provider<RestApi> restApiProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public PlacesRepository get() {
    return provideInstance(module, restApiProvider);
  }

  public static PlacesRepository provideInstance(
      SessionModule module, Provider<RestApi> restApiProvider) {
    return proxyProvidePlacesRepository(module, restApiProvider.get());
  }

  public static SessionModule_ProvidePlacesRepositoryFactory create(
      SessionModule module, Provider<RestApi> restApiProvider) {
    return new SessionModule_ProvidePlacesRepositoryFactory(module, restApiProvider);
  }

  public static PlacesRepository proxyProvidePlacesRepository(
      SessionModule instance, RestApi restApi) {
    // A null result from the module method becomes a NullPointerException with this message, so
    // null never reaches the caller of get.
    return Preconditions.checkNotNull(
        instance.providePlacesRepository(restApi),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
