/*
 * Supplies the car report presenter, which needs no dependencies, and makes a new one on each
 * call.
 */
package online.lanvavex.app.presentation.di;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.presentation.presenter.CarReportPresenter;

@Module
class CarReportModule {

    @Provides
    CarReportPresenter provideCarProblemsPresenter() {
        return new CarReportPresenter();
    }
}
