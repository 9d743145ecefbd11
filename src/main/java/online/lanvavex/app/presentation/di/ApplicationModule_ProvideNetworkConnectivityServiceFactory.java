/*
 * Hands out a NetworkConnectivityService made by ApplicationModule from a Context resolved through
 * its provider. get calls provideInstance, which resolves the Context and calls
 * proxyProvideNetworkConnectivityService, where the module result is checked for null.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.NetworkConnectivityService;

public final class ApplicationModule_ProvideNetworkConnectivityServiceFactory
    implements Factory<NetworkConnectivityService> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideNetworkConnectivityServiceFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NetworkConnectivityService get() {
    return provideInstance(module, contextProvider);
  }

  public static NetworkConnectivityService provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // Because the lookup happens inside this static method, a caller with its own providers can
    // reuse the logic without building a factory.
    return proxyProvideNetworkConnectivityService(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideNetworkConnectivityServiceFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideNetworkConnectivityServiceFactory(module, contextProvider);
  }

  public static NetworkConnectivityService proxyProvideNetworkConnectivityService(
      ApplicationModule instance, Context context) {
    // If the module returns null this throws NullPointerException with the fixed message, so
    // injection fails here rather than when the service is first used.
    return Preconditions.checkNotNull(
        instance.provideNetworkConnectivityService(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
