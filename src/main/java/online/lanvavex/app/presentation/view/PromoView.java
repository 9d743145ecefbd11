/*
 * Moxy view contract for the promo screen. The code and the instructions replay their latest call
 * on re-attach.
 */
package online.lanvavex.app.presentation.view;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;

@StateStrategyType(AddToEndSingleStrategy.class)
public interface PromoView extends MvpView {
    void showPromoCode(String promoCode);

    void showPromoInstruction(BrandingInfo brandingInfo);

    /**
     * One-shot, so the share dialog is not reopened when the view re-attaches.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showShareDialog(String promoText, int flag);
}
