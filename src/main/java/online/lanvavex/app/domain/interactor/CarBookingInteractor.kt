/*
 * Wraps the backend's car-rental requests (booking, starting the rent, parking, horn, unlocking,
 * engine start, finishing, refueling, inspection and photo upload) and turns each asynchronous
 * reply into calls on small callback interfaces. Every request except the photo upload sends the
 * current location from LocationService. Most reply handlers first store any returned user data as
 * new session data in SessionRepository, then branch on the reply's success flag. Starting a rent
 * and inspecting copy the session car's bluetooth settings into UserSettingsRepository, and
 * finishing a rent clears them.
 */
package online.lanvavex.app.domain.interactor

import android.net.Uri

import online.lanvavex.app.DataModels.CarBookingResponseData
import online.lanvavex.app.DataModels.CarCondition
import online.lanvavex.app.DataModels.GalleryImage
import online.lanvavex.app.DataModels.RefuelingInfo
import online.lanvavex.app.DataModels.RentReport
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.data.LocationService
import online.lanvavex.app.data.net.RestApi
import online.lanvavex.app.data.repository.OrderState
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.data.repository.UserSettingsRepository

/**
 * The class keeps no state of its own beyond the four injected collaborators, so calls can
 * overlap, and each reply writes to the shared session repository as it arrives.
 */
class CarBookingInteractor(
    private val sessionDataRepository: SessionRepository,
    private val backendService: RestApi,
    private val locationService: LocationService,
    private val userSettingsRepository: UserSettingsRepository
) {
    /**
     * REQUEST_NOT_SUCCESS means a reply was parsed but its success flag was false; the other two
     * come from onDataNotAvailable, split on whether the backend error code is 0.
     */
    enum class ErrorCode { BAD_RESPONSE, REQUEST_NOT_SUCCESS, RESPONSE_ERROR_MESSAGE }

    /**
     * The onSuccess overload with a ratePackId is called only by bookCar and park, and only when
     * the returned car ticket carries a non-empty rate pack id; otherwise the no-argument overload
     * fires.
     */
    interface CarBookingCallback {
        fun onSuccess()
        fun onSuccess(ratePackId: String?)
        fun onFail(code: ErrorCode, message: String?)
    }
    interface FinishRentCallback {
        fun onSuccess(rentReport: RentReport?)
        fun onFail(code: ErrorCode, message: String?)
    }
    /**
     * Uses raw Int codes instead of ErrorCode: inspect sends 1 for an unsuccessful reply and
     * forwards the backend's own code when no data arrives.
     */
    interface InspectCallback {
        fun onSuccess(galleryImages: List<GalleryImage>)
        fun onFail(code: Int, message: String?)
    }

    /**
     * Only bookCar calls this, handing over the reply's user message and payment URL in place of a
     * failure.
     */
    interface AttachBankCardCallback{
        fun onUriReceived(message: String, url: String)
    }
    /**
     * Failure codes reach the caller unchanged from the backend, with no ErrorCode mapping.
     */
    interface StartRefuelingCallback {
        fun onSuccess(refuelingInfo: RefuelingInfo)
        fun onFail(code: Int, message: String?)
    }

    /**
     * Exactly one of the two callbacks fires per reply. Example: isSuccess false with a non-empty
     * paymentUrl calls attachBankCardCallback only, while isSuccess false with no URL calls
     * carBookingCallback.onFail(REQUEST_NOT_SUCCESS, userMessage).
     */
    fun bookCar(carId: String, deviceId: String, osType: String, rateId: String?, promoCode: String?, carBookingCallback: CarBookingCallback,
                attachBankCardCallback: AttachBankCardCallback) {
        backendService.bookCar(carId, deviceId, osType, locationService.location, rateId, promoCode, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                // The session is updated before any callback runs, so a listener that reads the
                // repository already sees the new user data.
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    // The negative-balance warning flag is set only after a successful booking,
                    // never on failure.
                    sessionDataRepository.setIsNeedToShowNegativeBalanceWarning()
                    // The safe-call chain makes the check true when user data, the ticket or the
                    // id is missing, so the else branch is reached only when all are non-null and
                    // its !! cannot throw.
                    if (carBookingResponseData.mUserData?.carTicket?.ratePackId.isNullOrEmpty()) {
                        carBookingCallback.onSuccess()
                    } else {
                        carBookingCallback.onSuccess(carBookingResponseData.mUserData!!.carTicket!!.ratePackId)
                    }
                } else{
                    // A payment URL means a bank card has to be attached first
                    if (!carBookingResponseData.paymentUrl.isNullOrEmpty()) {
                        attachBankCardCallback.onUriReceived(carBookingResponseData.userMessage, carBookingResponseData.paymentUrl)
                    } else {
                        carBookingCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                    }
                }
            }

            // Any non-zero code, such as a transport or parse failure, is reported as
            // BAD_RESPONSE.
            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                // 0: the server answered with an error message
                if (errorCode == 0) {
                    carBookingCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    carBookingCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        })
    }

    /**
     * On success the session car's bluetooth settings are saved for later use; condition and
     * damagePhotos are passed straight to the backend.
     */
    fun startRent(carId: String, rateId: String?, condition: CarCondition?, damagePhotos: List<Uri>,
                  startRentCallback: CarBookingCallback) {
        backendService.startRent(carId, rateId, condition, damagePhotos, locationService.location,
                object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    // Read after updateSessionData so the car comes from the fresh session; if no
                    // car is present, null is stored as the bluetooth settings.
                    val carData = sessionDataRepository.car()
                    userSettingsRepository.setCarBluetoothSettings(carData?.bluetooth)
                    startRentCallback.onSuccess()
                } else {
                    startRentCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    startRentCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    startRentCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        })
    }

    /**
     * Same reply handling as bookCar without the payment branch; note the backend takes
     * damagePhotos after the callback.
     */
    fun park(carId: String, parkCallback: CarBookingCallback, damagePhotos: List<Uri>) {
        backendService.park(carId, locationService.location, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    if (carBookingResponseData.mUserData?.carTicket?.ratePackId.isNullOrEmpty()) {
                        parkCallback.onSuccess()
                    } else {
                        parkCallback.onSuccess(carBookingResponseData.mUserData!!.carTicket!!.ratePackId)
                    }
                } else {
                    parkCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    parkCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    parkCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        }, damagePhotos)
    }

    /**
     * Follows the common pattern: refresh session data if present, then success or
     * REQUEST_NOT_SUCCESS, with 0 versus non-zero codes mapped as elsewhere.
     */
    fun horn(carId: String, hornCallback: CarBookingCallback) {
        backendService.horn(carId, locationService.location, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    hornCallback.onSuccess()
                } else {
                    hornCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    hornCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    hornCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        })
    }

    /**
     * Same handling as horn, against the backend's unlock request.
     */
    fun unlockLock(carId: String, unlockLockCallback: CarBookingCallback) {
        backendService.unlock(carId, locationService.location, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    unlockLockCallback.onSuccess()
                } else {
                    unlockLockCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    unlockLockCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    unlockLockCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        })
    }

    /**
     * Same handling as horn, against the backend's engine-start request.
     */
    fun startEngine(carId: String, startEngineCallback: CarBookingCallback) {
        backendService.startEngine(carId, locationService.location, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    startEngineCallback.onSuccess()
                } else {
                    startEngineCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    startEngineCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    startEngineCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        })
    }

    /**
     * On success the saved bluetooth settings are cleared and the rent report is handed over,
     * which may be null if the reply carried none.
     */
    fun finishRent(carId: String, condition: CarCondition?, finishRentCallback: FinishRentCallback, damagePhotos: List<Uri>) {
        backendService.finishRent(carId, condition, locationService.location, object: RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                if (carBookingResponseData.isSuccess) {
                    // Cleared before the callback so code run from onSuccess no longer sees
                    // settings for the returned car.
                    userSettingsRepository.setCarBluetoothSettings(null)
                    finishRentCallback.onSuccess(carBookingResponseData.mRentReport)
                } else {
                    finishRentCallback.onFail(ErrorCode.REQUEST_NOT_SUCCESS, carBookingResponseData.userMessage)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                if (errorCode == 0) {
                    finishRentCallback.onFail(ErrorCode.RESPONSE_ERROR_MESSAGE, message)
                } else {
                    finishRentCallback.onFail(ErrorCode.BAD_RESPONSE, message)
                }
            }
        }, damagePhotos)
    }

    /**
     * Unlike the other car actions, the reply is not used to refresh session data; both outcomes
     * are forwarded unchanged.
     */
    fun startRefueling(carId: String, startRefuelingCallback: StartRefuelingCallback) {
        backendService.startRefueling(carId, locationService.location, object : RestApi.ResponseCallback<RefuelingInfo> {
            override fun onSuccess(refuelingInfo: RefuelingInfo) {
                startRefuelingCallback.onSuccess(refuelingInfo)
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                startRefuelingCallback.onFail(errorCode, message)
            }
        })
    }

    /**
     * Replaces the stored session as a whole with the flag set to true; callers invoke it only
     * when user data is non-null, so a reply without user data leaves the previous session in
     * place.
     */
    private fun updateSessionData(carBookingResponseData: CarBookingResponseData) {
        val sessionData = SessionData(true, carBookingResponseData.mUserData)
        sessionDataRepository.setSessionData(sessionData)
    }

    /**
     * The location is passed last here, unlike the other backend calls.
     */
    fun inspect(carId: String, inspectCallback: InspectCallback) {
        backendService.inspect(carId, object : RestApi.ResponseCallback<CarBookingResponseData> {
            override fun onSuccess(carBookingResponseData: CarBookingResponseData) {
                if (carBookingResponseData.mUserData != null) {
                    updateSessionData(carBookingResponseData)
                }
                // An order already in the Inspect state counts as success
                if (!(carBookingResponseData.isSuccess || carBookingResponseData.mUserData?.order?.state == OrderState.Inspect)) {
                    // Example: isSuccess false with order state Inspect skips this branch and
                    // succeeds; isSuccess false with any other state, or with no user data, fails
                    // with code 1.
                    inspectCallback.onFail(1, carBookingResponseData.userMessage)
                } else {
                    // Bluetooth settings come from the session just refreshed above, matching
                    // startRent.
                    userSettingsRepository.setCarBluetoothSettings(sessionDataRepository.car()?.bluetooth)
                    inspectCallback.onSuccess(carBookingResponseData.galleryImages)
                }
            }

            override fun onDataNotAvailable(errorCode: Int, message: String?) {
                inspectCallback.onFail(errorCode, message)
            }
        }, locationService.location)
    }

    /**
     * Forwards the caller's callback directly, so no session update, ErrorCode mapping or location
     * is involved.
     */
    fun sendCarPhotos(carId: String, carCondition: CarCondition, damagePhotos: List<Uri>,
                      callback: RestApi.ResponseCallback<UserData>) {
        backendService.sendCarPhotos(carId, carCondition, damagePhotos, callback)
    }
}
