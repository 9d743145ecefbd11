/*
 * Supplies an AnalyticAggregator by asking ApplicationModule for one whenever get is called; the
 * factory holds only the module and keeps no instance of its own.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import online.lanvavex.app.data.AnalyticAggregator;

public final class ApplicationModule_ProvideAnalyticAggregatorFactory implements Factory<AnalyticAggregator> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideAnalyticAggregatorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public AnalyticAggregator get() {
    return provideInstance(module);
  }

  public static AnalyticAggregator provideInstance(ApplicationModule module) {
    return proxyProvideAnalyticAggregator(module);
  }

  public static ApplicationModule_ProvideAnalyticAggregatorFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideAnalyticAggregatorFactory(module);
  }

  /**
   * Rejects a null result from the module method by throwing a NullPointerException with the fixed
   * message, so callers never receive null.
   */
  public static AnalyticAggregator proxyProvideAnalyticAggregator(ApplicationModule instance) {
    return Preconditions.checkNotNull(
        instance.provideAnalyticAggregator(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
