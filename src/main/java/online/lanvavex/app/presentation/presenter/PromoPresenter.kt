/*
 * On the first view attach, shows the user's promo code and the branding's bonus terms. On a share
 * click, opens the share dialog with the code and the sign-up bonus. Both values are read from the
 * repositories each time, falling back to an empty code and a default BrandingInfo.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.view.PromoView

/**
 * The user's invitation promo code, the branding's bonus terms and sharing of the code.
 */
@InjectViewState
class PromoPresenter(private val sessionRepository: SessionRepository,
                     private val brandingDataRepository: BrandingDataRepository
) : MvpPresenter<PromoView>() {

    /**
     * Empty when there is no user data or no code.
     */
    private val promoCode: String
        get() = sessionRepository.userData?.promoCode ?: ""

    private val branding: BrandingInfo
        get() = brandingDataRepository.cachedBrandingInfo ?: BrandingInfo()

    override fun onFirstViewAttach() {
        viewState.showPromoCode(promoCode)
        viewState.showPromoInstruction(branding)
    }

    fun onShareClick() {
        viewState.showShareDialog(promoCode, branding.bonuses.signupBonus)
    }
}
