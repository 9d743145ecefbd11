/*
 * Builds a CarBluetoothController through ApplicationModule, first pulling a Context and a
 * UserSettingsRepository from their providers. get forwards to provideInstance, which resolves
 * both providers at call time and passes the values to proxyProvideCarBluetoothController for the
 * module call and the null check. Only the module and the two providers are stored, so each get
 * repeats the whole resolution.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.repository.UserSettingsRepository;

public final class ApplicationModule_ProvideCarBluetoothControllerFactory
    implements Factory<CarBluetoothController> {
  private final ApplicationModule module;

  /**
   * Resolved inside provideInstance rather than at construction, so the Context is looked up each
   * time a controller is requested.
   */
  private final Provider<Context> contextProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  public ApplicationModule_ProvideCarBluetoothControllerFactory(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
  }

  @Override
  public CarBluetoothController get() {
    return provideInstance(module, contextProvider, userSettingsRepositoryProvider);
  }

  public static CarBluetoothController provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    // The providers are read in parameter order, Context first. If either provider throws, the
    // module method is never reached.
    return proxyProvideCarBluetoothController(
        module, contextProvider.get(), userSettingsRepositoryProvider.get());
  }

  public static ApplicationModule_ProvideCarBluetoothControllerFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    return new ApplicationModule_ProvideCarBluetoothControllerFactory(
        module, contextProvider, userSettingsRepositoryProvider);
  }

  public static CarBluetoothController proxyProvideCarBluetoothController(
      ApplicationModule instance, Context context, UserSettingsRepository userSettingsRepository) {
    // A null controller from the module becomes a NullPointerException with the fixed message
    // instead of being returned.
    return Preconditions.checkNotNull(
        instance.provideCarBluetoothController(context, userSettingsRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
