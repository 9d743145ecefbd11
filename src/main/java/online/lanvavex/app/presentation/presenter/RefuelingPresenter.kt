/*
 * On first attach, sets the open/close button from the order state and, when the session has a
 * car, starts refueling through the booking interactor, with loading shown until the callback. The
 * open/close click opens a parked car or parks any other. Both routes go through
 * openCloseCallback, which turns results into alert codes and refreshes the button. Without a car
 * id, both the start and the click show alert (4, 0) and stop.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.RefuelingInfo
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.domain.interactor.CarBookingInteractor
import online.lanvavex.app.presentation.view.RefuelingView

/**
 * Refueling the rented car with the company fuel card. The car can be opened (from parking) and
 * closed (parked) from this screen.
 */
@InjectViewState
class RefuelingPresenter(private val carBookingInteractor: CarBookingInteractor,
                         private val sessionRepository: SessionRepository,
                         private val brandingDataRepository: BrandingDataRepository
) : MvpPresenter<RefuelingView>() {

    val brandingInfo: BrandingInfo
        get() = brandingDataRepository.cachedBrandingInfo ?: BrandingInfo()

    override fun onFirstViewAttach() {
        // Runs before the car check, so the button is set up even when there is no car.
        setupOpenCloseButton()
        val carId = sessionRepository.car()?.id
        if (carId == null) {
            viewState.showAlert(4, 0)
            return
        }
        viewState.showLoading(true)
        carBookingInteractor.startRefueling(carId, object : CarBookingInteractor.StartRefuelingCallback {
            override fun onSuccess(refuelingInfo: RefuelingInfo) {
                viewState.showLoading(false)
                viewState.isShowRefueling(refuelingInfo)
            }

            // The failure code is not used; only the message is shown.
            override fun onFail(code: Int, message: String?) {
                viewState.showLoading(false)
                viewState.showRefuelingError(message)
            }
        })
    }

    /**
     * A parked car is opened, any other rented car is parked (closed).
     */
    fun onOpenCloseClick() {
        val carId = sessionRepository.car()?.id
        if (carId == null) {
            viewState.showAlert(4, 0)
            return
        }
        viewState.showLoading(true)
        // The order state is read at click time. In Park, unlockLock is called with alerts 1 on
        // success and 0 on failure; in any other state, park is called with alerts 2 and 3.
        if (sessionRepository.orderState == OrderState.Park) {
            carBookingInteractor.unlockLock(carId, openCloseCallback(1, 0))
        } else {
            carBookingInteractor.park(carId, openCloseCallback(2, 3), emptyList())
        }
    }

    fun onExitClick() {
        viewState.exitRefueling()
    }

    private fun setupOpenCloseButton() {
        // 0 offers to open the car, 1 to close it.
        viewState.setupOpenCloseButton(if (sessionRepository.orderState == OrderState.Park) 0 else 1)
    }

    /**
     * Builds a fresh callback per action. Success shows successAlert with 1 as the second value.
     * BAD_RESPONSE shows failAlert with 0, and any other error code shows the server's message
     * instead.
     */
    private fun openCloseCallback(successAlert: Int, failAlert: Int) = object : CarBookingInteractor.CarBookingCallback {
        override fun onSuccess() {
            viewState.showLoading(false)
            viewState.showAlert(successAlert, 1)
            // Re-reads the order state, so the button follows whatever state the session holds
            // after the action.
            setupOpenCloseButton()
        }

        // The rate pack id is ignored; this takes the same path as plain success.
        override fun onSuccess(ratePackId: String?) {
            onSuccess()
        }

        override fun onFail(code: CarBookingInteractor.ErrorCode, message: String?) {
            viewState.showLoading(false)
            if (code == CarBookingInteractor.ErrorCode.BAD_RESPONSE) {
                viewState.showAlert(failAlert, 0)
            } else {
                viewState.showAlert(message)
            }
        }
    }
}
