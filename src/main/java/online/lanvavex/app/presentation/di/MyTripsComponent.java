/*
 * Supplies the trip history presenter, made once per component on first request from the session's
 * cached orders repository and the config part's branding repository.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.presentation.presenter.MyTripsPresenter;

/** The trips list. */
public final class MyTripsComponent {

    private final Provider<MyTripsPresenter> myTripsPresenterProvider;

    MyTripsComponent(SessionComponent session) {
        myTripsPresenterProvider = DoubleCheck.provider((Provider<MyTripsPresenter>) () -> {
            return new MyTripsPresenter(session.ordersRepositoryProvider.get(), session.config.getBrandingDataRepository());
        });
    }

    /**
     * Repeated calls return the same presenter, so the pages it has already loaded are kept.
     */
    public MyTripsPresenter getMyTripsPresenter() {
        return myTripsPresenterProvider.get();
    }
}
