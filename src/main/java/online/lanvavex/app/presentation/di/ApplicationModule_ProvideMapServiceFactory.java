/*
 * Assembles a MapService through ApplicationModule from three dependencies: a Context, a
 * NetworkExecutor and an AnalyticAggregator, each held as a provider. get forwards to
 * provideInstance, which resolves all three providers and hands the values to
 * proxyProvideMapService for the module call and the null check. The providers are asked again on
 * every call and no MapService is kept here, so whether instances are shared depends on the
 * providers and on how this factory is wrapped.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.executor.NetworkExecutor;

public final class ApplicationModule_ProvideMapServiceFactory implements Factory<MapService> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Read together with analyticAggregatorProvider, after the Context, on each provideInstance
   * call.
   */
  private final Provider<NetworkExecutor> networkExecutorProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  public ApplicationModule_ProvideMapServiceFactory(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.networkExecutorProvider = networkExecutorProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
  }

  @Override
  public MapService get() {
    return provideInstance(
        module, contextProvider, networkExecutorProvider, analyticAggregatorProvider);
  }

  public static MapService provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    // The providers are read left to right: Context, then NetworkExecutor, then
    // AnalyticAggregator. An exception from an earlier provider stops the later ones from being
    // read.
    return proxyProvideMapService(
        module, contextProvider.get(), networkExecutorProvider.get(), analyticAggregatorProvider.get());
  }

  public static ApplicationModule_ProvideMapServiceFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<NetworkExecutor> networkExecutorProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider) {
    return new ApplicationModule_ProvideMapServiceFactory(
        module, contextProvider, networkExecutorProvider, analyticAggregatorProvider);
  }

  public static MapService proxyProvideMapService(
      ApplicationModule instance, Context context, NetworkExecutor networkExecutor, AnalyticAggregator analyticAggregator) {
    // A null MapService from the module becomes a NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.provideMapService(context, networkExecutor, analyticAggregator),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
