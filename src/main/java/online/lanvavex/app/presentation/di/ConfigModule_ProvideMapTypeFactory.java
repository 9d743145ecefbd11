/*
 * Supplies a ConfigRepository.MapType by passing a Context from its provider to
 * ConfigModule.provideMapType. get runs provideInstance, which resolves the Context, and then
 * proxyProvideMapType, which calls the module and rejects null.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.repository.ConfigRepository;

public final class ConfigModule_ProvideMapTypeFactory implements Factory<ConfigRepository.MapType> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideMapTypeFactory(ConfigModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConfigRepository.MapType get() {
    // Every call re-resolves the Context and re-invokes provideMapType; the value is not stored.
    return provideInstance(module, contextProvider);
  }

  public static ConfigRepository.MapType provideInstance(ConfigModule module,
      Provider<Context> contextProvider) {
    return proxyProvideMapType(module, contextProvider.get());
  }

  public static ConfigModule_ProvideMapTypeFactory create(ConfigModule module,
      Provider<Context> contextProvider) {
    return new ConfigModule_ProvideMapTypeFactory(module, contextProvider);
  }

  public static ConfigRepository.MapType proxyProvideMapType(ConfigModule instance,
      Context context) {
    // A null MapType from the module makes this throw NullPointerException with the message shown.
    return Preconditions.checkNotNull(instance.provideMapType(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
