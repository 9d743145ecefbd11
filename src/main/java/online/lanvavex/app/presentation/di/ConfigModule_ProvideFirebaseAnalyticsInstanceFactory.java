/*
 * Supplies a FirebaseAnalytics object by resolving a Context from its provider and passing it to
 * ConfigModule.provideFirebaseAnalyticsInstance. get goes through provideInstance to
 * proxyProvideFirebaseAnalyticsInstance, which calls the module and rejects a null result.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConfigModule_ProvideFirebaseAnalyticsInstanceFactory implements Factory<FirebaseAnalytics> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideFirebaseAnalyticsInstanceFactory(ConfigModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    // Resolves the Context and calls the module on every call; this class caches nothing.
    return provideInstance(module, contextProvider);
  }

  public static FirebaseAnalytics provideInstance(ConfigModule module,
      Provider<Context> contextProvider) {
    // The Context is fetched only here, at get time, and never in the constructor.
    return proxyProvideFirebaseAnalyticsInstance(module, contextProvider.get());
  }

  public static ConfigModule_ProvideFirebaseAnalyticsInstanceFactory create(ConfigModule module,
      Provider<Context> contextProvider) {
    return new ConfigModule_ProvideFirebaseAnalyticsInstanceFactory(module, contextProvider);
  }

  public static FirebaseAnalytics proxyProvideFirebaseAnalyticsInstance(ConfigModule instance,
      Context context) {
    // A null from the module method is turned into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideFirebaseAnalyticsInstance(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
