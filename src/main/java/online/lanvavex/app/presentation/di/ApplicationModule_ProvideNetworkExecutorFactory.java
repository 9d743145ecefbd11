/*
 * Supplies a NetworkExecutor by calling ApplicationModule.provideNetworkExecutor, which takes no
 * arguments, so the factory holds only the module.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import online.lanvavex.app.data.executor.NetworkExecutor;

public final class ApplicationModule_ProvideNetworkExecutorFactory
    implements Factory<NetworkExecutor> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideNetworkExecutorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public NetworkExecutor get() {
    return provideInstance(module);
  }

  public static NetworkExecutor provideInstance(ApplicationModule module) {
    return proxyProvideNetworkExecutor(module);
  }

  public static ApplicationModule_ProvideNetworkExecutorFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideNetworkExecutorFactory(module);
  }

  public static NetworkExecutor proxyProvideNetworkExecutor(ApplicationModule instance) {
    // Each call asks the module again and null-checks the result. A null executor throws
    // NullPointerException with the fixed message before it can reach consumers such as the
    // MapService factory or provideBackendService.
    return Preconditions.checkNotNull(
        instance.provideNetworkExecutor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
