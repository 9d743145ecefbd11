/*
 * Supplies a MobileServices object by giving a Context from its provider to
 * ConfigModule.provideMobileServices. get resolves the Context through provideInstance and then
 * calls proxyProvideMobileServices, which invokes the module and throws on a null result.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.mobileservices.MobileServices;

public final class ConfigModule_ProvideMobileServicesFactory implements Factory<MobileServices> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideMobileServicesFactory(ConfigModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MobileServices get() {
    // Nothing is cached, so each call reaches the module method again.
    return provideInstance(module, contextProvider);
  }

  public static MobileServices provideInstance(ConfigModule module,
      Provider<Context> contextProvider) {
    return proxyProvideMobileServices(module, contextProvider.get());
  }

  public static ConfigModule_ProvideMobileServicesFactory create(ConfigModule module,
      Provider<Context> contextProvider) {
    return new ConfigModule_ProvideMobileServicesFactory(module, contextProvider);
  }

  public static MobileServices proxyProvideMobileServices(ConfigModule instance, Context context) {
    // Throws NullPointerException with this message when the module returns null, rather than
    // passing null on.
    return Preconditions.checkNotNull(instance.provideMobileServices(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
