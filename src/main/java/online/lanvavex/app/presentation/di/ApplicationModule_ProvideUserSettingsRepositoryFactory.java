/*
 * Provides the UserSettingsRepository that other providers take as input, such as the
 * CarBluetoothController factory and ConfigModule's methods. It passes a Context resolved from its
 * provider to ApplicationModule.provideUserSettingsRepository. The factory adds only the deferred
 * Context lookup and a null check.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.repository.UserSettingsRepository;

public final class ApplicationModule_ProvideUserSettingsRepositoryFactory
    implements Factory<UserSettingsRepository> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideUserSettingsRepositoryFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public UserSettingsRepository get() {
    return provideInstance(module, contextProvider);
  }

  public static UserSettingsRepository provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // The Context is taken from the provider on each call. No repository is stored here, so
    // sharing one instance across consumers depends on how the factory is wrapped.
    return proxyProvideUserSettingsRepository(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideUserSettingsRepositoryFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideUserSettingsRepositoryFactory(module, contextProvider);
  }

  public static UserSettingsRepository proxyProvideUserSettingsRepository(
      ApplicationModule instance, Context context) {
    // Null from the module throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.provideUserSettingsRepository(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
