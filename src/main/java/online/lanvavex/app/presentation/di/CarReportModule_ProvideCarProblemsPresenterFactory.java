/*
 * Supplies a CarReportPresenter by calling CarReportModule.provideCarProblemsPresenter, which
 * needs no dependencies, so the factory holds only the module. Each get asks the module again and
 * the presenter is not kept here.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import online.lanvavex.app.presentation.presenter.CarReportPresenter;

public final class CarReportModule_ProvideCarProblemsPresenterFactory
    implements Factory<CarReportPresenter> {
  private final CarReportModule module;

  public CarReportModule_ProvideCarProblemsPresenterFactory(CarReportModule module) {
    this.module = module;
  }

  @Override
  public CarReportPresenter get() {
    return provideInstance(module);
  }

  public static CarReportPresenter provideInstance(CarReportModule module) {
    return proxyProvideCarProblemsPresenter(module);
  }

  public static CarReportModule_ProvideCarProblemsPresenterFactory create(
      CarReportModule module) {
    return new CarReportModule_ProvideCarProblemsPresenterFactory(module);
  }

  public static CarReportPresenter proxyProvideCarProblemsPresenter(CarReportModule instance) {
    // A null presenter throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.provideCarProblemsPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
