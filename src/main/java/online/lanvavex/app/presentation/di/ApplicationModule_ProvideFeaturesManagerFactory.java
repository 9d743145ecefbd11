/*
 * Produces a FeaturesManager by resolving a Context from its provider, passing it to
 * ApplicationModule.provideFeaturesManager and checking the result for null. The static create and
 * provideInstance methods do the same work without a factory instance, and get simply forwards to
 * provideInstance.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.FeaturesManager;

public final class ApplicationModule_ProvideFeaturesManagerFactory
    implements Factory<FeaturesManager> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideFeaturesManagerFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FeaturesManager get() {
    return provideInstance(module, contextProvider);
  }

  public static FeaturesManager provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // The Context is fetched again on each call, so whatever the provider returns at that moment
    // is used.
    return proxyProvideFeaturesManager(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideFeaturesManagerFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideFeaturesManagerFactory(module, contextProvider);
  }

  public static FeaturesManager proxyProvideFeaturesManager(
      ApplicationModule instance, Context context) {
    // Throws NullPointerException with the fixed message when the module returns null.
    return Preconditions.checkNotNull(
        instance.provideFeaturesManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
