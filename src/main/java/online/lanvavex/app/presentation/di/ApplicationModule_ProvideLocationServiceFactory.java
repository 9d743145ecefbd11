/*
 * Creates a LocationService through ApplicationModule.provideLocationService, giving it a Context
 * taken from the injected provider at call time. get, provideInstance and
 * proxyProvideLocationService form a chain: resolve the provider, call the module, then reject
 * null.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.LocationService;

public final class ApplicationModule_ProvideLocationServiceFactory
    implements Factory<LocationService> {
  private final ApplicationModule module;

  /**
   * Held as a provider rather than a Context, so the lookup is deferred to each get call.
   */
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideLocationServiceFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationService get() {
    return provideInstance(module, contextProvider);
  }

  public static LocationService provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    return proxyProvideLocationService(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideLocationServiceFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideLocationServiceFactory(module, contextProvider);
  }

  public static LocationService proxyProvideLocationService(
      ApplicationModule instance, Context context) {
    // Throws NullPointerException with the fixed message when the module returns null.
    return Preconditions.checkNotNull(
        instance.provideLocationService(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
