/*
 * Nothing here is cached: each getCarReportPresenter() call goes through the module factory again,
 * and Injector makes a new component on every request.
 */
package online.lanvavex.app.presentation.di;

import online.lanvavex.app.presentation.presenter.CarReportPresenter;

/** The car problem report dialog. */
public final class CarReportComponent {

    private final CarReportModule module;

    CarReportComponent(CarReportModule module) {
        this.module = module;
    }

    public CarReportPresenter getCarReportPresenter() {
        return CarReportModule_ProvideCarProblemsPresenterFactory.proxyProvideCarProblemsPresenter(module);
    }
}
