/*
 * Produces a ZonesRepository each time get is called, by taking a RestApi from its provider and
 * passing it to SessionModule.provideZonesRepository through the static proxy. The factory holds
 * the module and the provider but no built repository, so repeated get calls repeat both the
 * provider lookup and the module call.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.ZonesRepository;

public final class SessionModule_ProvideZonesRepositoryFactory implements Factory<ZonesRepository> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  public SessionModule_ProvideZonesRepositoryFactory(
      SessionModule module, Provider<RestApi> restApiProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public ZonesRepository get() {
    return provideInstance(module, restApiProvider);
  }

  public static ZonesRepository provideInstance(
      SessionModule module, Provider<RestApi> restApiProvider) {
    return proxyProvideZonesRepository(module, restApiProvider.get());
  }

  public static SessionModule_ProvideZonesRepositoryFactory create(
      SessionModule module, Provider<RestApi> restApiProvider) {
    return new SessionModule_ProvideZonesRepositoryFactory(module, restApiProvider);
  }

  public static ZonesRepository proxyProvideZonesRepository(
      SessionModule instance, RestApi restApi) {
    // checkNotNull turns a null repository from the module into a NullPointerException carrying
    // this message.
    return Preconditions.checkNotNull(
        instance.provideZonesRepository(restApi),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
