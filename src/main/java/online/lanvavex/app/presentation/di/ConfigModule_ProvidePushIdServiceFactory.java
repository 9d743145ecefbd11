/*
 * Supplies a PushIdService by resolving a Context and passing it to
 * ConfigModule.providePushIdService. The flow is get, then provideInstance, which fetches the
 * Context, then proxyProvidePushIdService, which calls the module and rejects null. PushIdService
 * is one of the inputs the PushService factory in this package takes.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.push.PushIdService;

public final class ConfigModule_ProvidePushIdServiceFactory implements Factory<PushIdService> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvidePushIdServiceFactory(ConfigModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushIdService get() {
    // Each call queries the provider and the module again; no instance is held.
    return provideInstance(module, contextProvider);
  }

  public static PushIdService provideInstance(ConfigModule module,
      Provider<Context> contextProvider) {
    return proxyProvidePushIdService(module, contextProvider.get());
  }

  public static ConfigModule_ProvidePushIdServiceFactory create(ConfigModule module,
      Provider<Context> contextProvider) {
    return new ConfigModule_ProvidePushIdServiceFactory(module, contextProvider);
  }

  public static PushIdService proxyProvidePushIdService(ConfigModule instance, Context context) {
    // A null return from the module is turned into a NullPointerException.
    return Preconditions.checkNotNull(instance.providePushIdService(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
