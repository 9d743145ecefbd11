/*
 * Supplies the order complete presenter, built on first request and then reused. It gets the
 * session repository, the branding repository and a rate-app interactor that the session makes new
 * for it.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.presentation.presenter.OrderCompletePresenter;

/** The trip report after the rent is finished. */
public final class OrderCompleteComponent {

    private final Provider<OrderCompletePresenter> orderCompletePresenterProvider;

    OrderCompleteComponent(SessionComponent session) {
        // The lambda runs only once, so newRateAppInteractor is called once per component, not on
        // each getOrderCompletePresenter call.
        orderCompletePresenterProvider = DoubleCheck.provider((Provider<OrderCompletePresenter>) () -> {
            return new OrderCompletePresenter(session.getSessionRepository(),
                    session.config.getBrandingDataRepository(), session.newRateAppInteractor());
        });
    }

    public OrderCompletePresenter getOrderCompletePresenter() {
        return orderCompletePresenterProvider.get();
    }
}
