/*
 * Supplies an OrdersRepository by resolving a RestApi and passing it to
 * SessionModule.provideOrdersRepository. It does this through get() with the stored provider,
 * provideInstance with a caller's provider, or proxyProvideOrdersRepository with a ready RestApi.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.OrdersRepository;

public final class SessionModule_ProvideOrdersRepositoryFactory implements Factory<OrdersRepository> {
  private final SessionModule module;

  /**
   * Holds the RestApi provider whose result is the module's only argument; it is called once per
   * get().
   */
  private final Provider<RestApi> backendServiceProvider;

  public SessionModule_ProvideOrdersRepositoryFactory(SessionModule module,
      Provider<RestApi> backendServiceProvider) {
    this.module = module;
    this.backendServiceProvider = backendServiceProvider;
  }

  @Override
  public OrdersRepository get() {
    // A null repository from the module is turned into a NullPointerException with this message
    // instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.provideOrdersRepository(backendServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static OrdersRepository provideInstance(SessionModule module,
      Provider<RestApi> backendServiceProvider) {
    return proxyProvideOrdersRepository(module, backendServiceProvider.get());
  }

  public static SessionModule_ProvideOrdersRepositoryFactory create(SessionModule module,
      Provider<RestApi> backendServiceProvider) {
    return new SessionModule_ProvideOrdersRepositoryFactory(module, backendServiceProvider);
  }

  public static OrdersRepository proxyProvideOrdersRepository(SessionModule module,
      RestApi restApi) {
    return Preconditions.checkNotNull(
        module.provideOrdersRepository(restApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
