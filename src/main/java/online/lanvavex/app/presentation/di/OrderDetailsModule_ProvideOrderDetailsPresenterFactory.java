/*
 * Supplies an OrderDetailsPresenter by taking a MapService and an OrdersRepository from their
 * providers and passing both to OrderDetailsModule.provideOrderDetailsPresenter. get() uses the
 * providers stored in fields. The static provideInstance does the same with providers passed in,
 * and proxyProvideOrderDetailsPresenter skips providers and takes ready instances. All three paths
 * end in the same non-null check, so a null from the module becomes a NullPointerException instead
 * of a presenter.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.repository.OrdersRepository;
import online.lanvavex.app.presentation.presenter.OrderDetailsPresenter;

public final class OrderDetailsModule_ProvideOrderDetailsPresenterFactory implements Factory<OrderDetailsPresenter> {
  private final OrderDetailsModule module;

  private final Provider<MapService> mapServiceProvider;

  private final Provider<OrdersRepository> ordersRepositoryProvider;

  public OrderDetailsModule_ProvideOrderDetailsPresenterFactory(OrderDetailsModule module,
      Provider<MapService> mapServiceProvider,
      Provider<OrdersRepository> ordersRepositoryProvider) {
    this.module = module;
    this.mapServiceProvider = mapServiceProvider;
    this.ordersRepositoryProvider = ordersRepositoryProvider;
  }

  @Override
  public OrderDetailsPresenter get() {
    // Providers are resolved left to right, map service first, and the module is called on every
    // get(). Nothing is cached here, so any reuse of one presenter depends on the module or the
    // providers, not on this factory.
    return Preconditions.checkNotNull(
        module.provideOrderDetailsPresenter(mapServiceProvider.get(), ordersRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static OrderDetailsPresenter provideInstance(OrderDetailsModule module,
      Provider<MapService> mapServiceProvider,
      Provider<OrdersRepository> ordersRepositoryProvider) {
    return proxyProvideOrderDetailsPresenter(module, mapServiceProvider.get(), ordersRepositoryProvider.get());
  }

  public static OrderDetailsModule_ProvideOrderDetailsPresenterFactory create(OrderDetailsModule module,
      Provider<MapService> mapServiceProvider,
      Provider<OrdersRepository> ordersRepositoryProvider) {
    return new OrderDetailsModule_ProvideOrderDetailsPresenterFactory(module, mapServiceProvider, ordersRepositoryProvider);
  }

  public static OrderDetailsPresenter proxyProvideOrderDetailsPresenter(OrderDetailsModule module,
      MapService mapService,
      OrdersRepository ordersRepository) {
    return Preconditions.checkNotNull(
        module.provideOrderDetailsPresenter(mapService, ordersRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
