package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.domain.interactor.RateAppInteractor
import online.lanvavex.app.presentation.view.OrderCompleteView

/**
 * The trip report after a finished rent, with the user's promo code and, on every few rides, the
 * rate-app request.
 */
@InjectViewState
class OrderCompletePresenter(private val sessionRepository: SessionRepository,
                             private val brandingDataRepository: BrandingDataRepository,
                             private val rateAppInteractor: RateAppInteractor
) : MvpPresenter<OrderCompleteView>() {

    val userData: UserData?
        get() = sessionRepository.userData

    val branding: BrandingInfo
        get() = brandingDataRepository.cachedBrandingInfo ?: BrandingInfo()

    override fun onFirstViewAttach() {
        // Asked once per finished rent: the interactor counts the rides between requests.
        if (rateAppInteractor.isNeedToAskRateApp) {
            viewState.showRateAppDialog()
        }
    }

    fun onAttach() {
        userData?.let { viewState.showPromoCode(it.promoCode) }
        viewState.setupBrandingData(branding)
        viewState.showOrderSummary()
    }

    fun onCloseReportClick() {
        viewState.close()
    }
}
