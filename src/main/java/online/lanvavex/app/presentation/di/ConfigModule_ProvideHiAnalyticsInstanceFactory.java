/*
 * Supplies a HiAnalyticsInstance by resolving a Context from its provider and passing it to
 * ConfigModule.provideHiAnalyticsInstance. The call path is get, then provideInstance, then
 * proxyProvideHiAnalyticsInstance, which invokes the module and refuses a null result.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import com.huawei.hms.analytics.HiAnalyticsInstance;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConfigModule_ProvideHiAnalyticsInstanceFactory implements Factory<HiAnalyticsInstance> {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideHiAnalyticsInstanceFactory(ConfigModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public HiAnalyticsInstance get() {
    // No caching here: each call asks the Context provider and the module afresh.
    return provideInstance(module, contextProvider);
  }

  public static HiAnalyticsInstance provideInstance(ConfigModule module,
      Provider<Context> contextProvider) {
    return proxyProvideHiAnalyticsInstance(module, contextProvider.get());
  }

  public static ConfigModule_ProvideHiAnalyticsInstanceFactory create(ConfigModule module,
      Provider<Context> contextProvider) {
    return new ConfigModule_ProvideHiAnalyticsInstanceFactory(module, contextProvider);
  }

  public static HiAnalyticsInstance proxyProvideHiAnalyticsInstance(ConfigModule instance,
      Context context) {
    // If the module returns null, this throws NullPointerException with the given message, so
    // callers of get never receive null.
    return Preconditions.checkNotNull(instance.provideHiAnalyticsInstance(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
