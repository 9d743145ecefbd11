/*
 * Moxy view contract for the screen shown after an order ends. Promo code, summary and branding
 * replay their latest call on re-attach. The rate-app dialog and close run once and are never
 * replayed.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface OrderCompleteView extends MvpView {
    void showPromoCode(String promoCode);

    void showOrderSummary();

    void setupBrandingData(BrandingInfo brandingInfo);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRateAppDialog();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void close();
}
