/*
 * Drives the sign-up screen. It waits for branding settings from a repository stream, restores a
 * saved draft of the form and then copies each field edit into one mutable RegistrationModel.
 * Submitting validates that model against the branding and registers the user. On success it
 * clears the stored draft and offers bank-card attachment, and each outcome of that ends on the
 * map or the login screen. The draft is written back to user settings on stop and, if registration
 * never succeeded, again on destroy together with an unfinished-registration report. The branding
 * wrapper is set only by the stream callback, so submit and back navigation need that callback to
 * have run first.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import android.net.Uri
import android.util.Log

import com.arellomobile.mvp.MvpPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

import online.lanvavex.app.Analytics
import online.lanvavex.app.DataModels.CaptchaModel
import online.lanvavex.app.DataModels.PotentialClient
import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.DataModels.brandinginfo.SignUpDocuments
import online.lanvavex.app.data.AnalyticAggregator
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.UserSettingsRepository
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase
import online.lanvavex.app.domain.interactor.RegisterUserUseCase
import online.lanvavex.app.domain.interactor.UnfinishedRegistrationUseCase
import online.lanvavex.app.domain.interactor.ValidateRegistrationInputUseCase
import online.lanvavex.app.presentation.di.ActivityScope
import online.lanvavex.app.presentation.view.RegistrationView
import online.lanvavex.app.presentation.view.RegistrationView.RegistrationModel
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.NullableWrapper

/**
 * Holds the form state for the activity scope; all UI output goes through viewState rather than a
 * direct view reference.
 */
@ActivityScope
@InjectViewState
class RegistrationPresenter(private val userSettingsRepository: UserSettingsRepository,
                            private val brandingDataRepository: BrandingDataRepository,
                            private val validateRegistrationInputUseCase: ValidateRegistrationInputUseCase,
                            private val registerUserUseCase: RegisterUserUseCase,
                            private val attachBankCardUseCase: AttachBankCardUseCase,
                            private val analyticAggregator: AnalyticAggregator,
                            private val unfinishedRegistrationUseCase: UnfinishedRegistrationUseCase) : MvpPresenter<RegistrationView>() {
    /**
     * The form's single state. It is replaced by the stored draft when branding arrives, then
     * changed field by field by the on*Changed handlers, and read by validation, registration and
     * onExit.
     */
    var registrationModel: RegistrationModel = RegistrationModel()
    /**
     * Set only inside the branding subscription, so any method that reaches it before that
     * callback has run throws UninitializedPropertyAccessException.
     */
    private lateinit var brandingInfoWrapper: BrandingInfoWrapper
    private val compositeDisposable = CompositeDisposable()
    /**
     * Becomes true only in onSignUpSuccess; while false, onExit saves the draft and reports a
     * potential client.
     */
    private var isRegistrationPassed: Boolean = false
    /**
     * Latch so that logStartFirst fires at most once per presenter, on the first text field that
     * gets a non-blank value.
     */
    private var isStart: Boolean = false
    /**
     * Name of the last text or document field touched; the phone number and checkbox handlers
     * leave it unchanged.
     */
    var rowString: String = ""
    /**
     * Runs once for the first attached view, so the subscription lives until onDestroy disposes
     * compositeDisposable.
     */
    override fun onFirstViewAttach() {
        val disposable = brandingDataRepository.observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<NullableWrapper<BrandingInfo>> {
                    override fun accept(brandingInfoWrapper: NullableWrapper<BrandingInfo>) {
                        val brandingInfo: BrandingInfo
                        // A missing branding value closes the screen, because every later step in
                        // this callback reads the branding.
                        if (brandingInfoWrapper.value == null) {
                            KotlinUtils.logException(MissingCacheException("branding: " + brandingInfoWrapper))
                            this@RegistrationPresenter.viewState.close()
                            return
                        }
                        this@RegistrationPresenter.brandingInfoWrapper = BrandingInfoWrapper(brandingInfoWrapper.value)
                        // The stored draft is used as is, except that an empty promo field is
                        // filled from the referrer code, so a code the user typed is never
                        // overwritten.
                        registrationModel = userSettingsRepository.registrationData
                        if (registrationModel.promoCode.length == 0) {
                            registrationModel.promoCode = userSettingsRepository.referrerPromoCode
                        }
                        this@RegistrationPresenter.viewState.fillFromModel(registrationModel)
                        brandingInfo = this@RegistrationPresenter.brandingInfoWrapper.brandingInfo
                        viewState.showBrandingSpecificData(brandingInfo)
                        // A captcha is requested only when the branding asks for one; the result
                        // arrives in LoadCaptchaCallbackImpl.
                        if (brandingInfo.settings.isUseCaptchaOnSignUp) {
                            registerUserUseCase.getCaptcha(LoadCaptchaCallbackImpl())
                        }
                        this@RegistrationPresenter.viewState.enableBetaFunctions(userSettingsRepository.isBetaFunctionsEnabled)
                        // SMS auth locks the phone field, password auth unlocks it, and any other
                        // mode leaves it as it is.
                        when (this@RegistrationPresenter.brandingInfoWrapper.brandingInfo.authentication.authenticationMode) {
                            AuthMode.Sms -> viewState.lockPhoneNumberField(true)
                            AuthMode.Password -> viewState.lockPhoneNumberField(false)
                            else -> {} // Do nothing
                        }
                    }
                })
        disposable.addTo(compositeDisposable)
    }

    /**
     * Validation errors go to the view and nothing is sent; only an empty error list starts
     * loading and the sign-up request.
     */
    fun onSendButtonClick() {
        isButtonSubmit = true
        val errors: ArrayList<RegistrationView.RegistrationInputError> = validateRegistrationInputUseCase.execute(registrationModel, brandingInfoWrapper.brandingInfo)
        if (errors.isEmpty()) {
            viewState.showLoading()
            Analytics.event(Analytics.AnalyticsEvent.signup_submit_sent, "", 0)
            registerUserUseCase.execute(registrationModel, object : RegisterUserUseCase.SignUpCallback {
                override fun onSignUpSuccess(sessionData: SessionData) {
                    Analytics.event(Analytics.AnalyticsEvent.signup_submit_ok, "", 0)
                    viewState.logSignUp(sessionData.user)
                    Log.d("lanvavex", "Регистрация успешна")
                    isRegistrationPassed = true
                    // Resets the persisted draft and registration session so that a later visit
                    // starts blank; isRegistrationPassed, set just above, stops onExit from saving
                    // the filled model back.
                    userSettingsRepository.registrationData = RegistrationModel()
                    userSettingsRepository.setRegistrationSession("")
                    analyticAggregator.setupUserInfo(sessionData.user)
                    viewState.hideLoading()
                    viewState.showAttachCardConfirmation()
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    viewState.hideLoading()
                    // Codes are remapped before display: 0 becomes 1, 1 becomes 0, 2 stays 2, and
                    // 3 is shown as 3 without the server message. Any other code is logged as an
                    // exception and shown as 2 with its message.
                    when (errorCode) {
                        0 -> viewState.showSignUpError(
                                1,
                                errorMessage
                        )
                        1 -> viewState.showSignUpError(
                                0,
                                errorMessage
                        )
                        2 -> viewState.showSignUpError(
                                2,
                                errorMessage
                        )
                        3 -> viewState.showSignUpError(
                                3,
                                null
                        )
                        else -> {
                            analyticAggregator.logException(
                                    IllegalStateException(
                                            "Unexpected errorCode - " + errorCode +
                                                    "; Occurred in " + this.javaClass.simpleName + " onError()"
                                    ),
                                    null
                            )
                            viewState.showSignUpError(
                                    2,
                                    errorMessage
                            )
                        }
                    }
                }
            })
        } else {
            viewState.showInputErrors(errors)
        }
    }

    /**
     * Shows progress, then the use case decides: a logged-out session goes back to login, a
     * payment page URI opens the attach dialog, and completion goes to the map.
     */
    fun onAttachBankCardClick() {
        viewState.showAttachCardProgress()
        attachBankCardUseCase.execute(object : AttachBankCardUseCase.Callback {
            override fun onLoggedOut() {
                redirectToLogin()
            }

            override fun onUriReceived(paymentPageUri: String) {
                viewState.showAttachCardDialog(paymentPageUri)
            }

            override fun onComplete() {
                loginUser()
            }
        })
    }

    fun onSkipAttachBankCardClick() {
        loginUser()
    }

    /**
     * Each text handler stores the value and fires logStartFirst once for the first non-blank
     * input. Spaces are removed before the length check, so input made only of spaces does not
     * count. It then records the field in rowString.
     */
    fun onSurnameChanged(surname: String) {
        registrationModel.surname = surname
        if (!isStart
                && surname.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "surname"
    }

    fun onNameChanged(name: String) {
        registrationModel.name = name
        if (!isStart
                && name.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "name"
    }

    fun onPatronymicChanged(patronymic: String) {
        registrationModel.patronymic = patronymic
        if (!isStart
                && patronymic.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "patronymic"
    }

    fun onEmailChanged(email: String) {
        registrationModel.email = email
        if (!isStart
                && email.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "email"
    }

    /**
     * Unlike the other text fields, the phone number neither triggers logStartFirst nor updates
     * rowString.
     */
    fun onPhoneNumberChanged(phoneNumber: String) {
        registrationModel.phoneNumber = phoneNumber
        Log.d("lanvavex", phoneNumber)
    }

    fun onPasswordChanged(password: String) {
        registrationModel.password = password
        if (!isStart
                && password.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "password"
    }

    fun onPasswordConfirmationChanged(passwordConfirmation: String) {
        registrationModel.passwordConfirmation = passwordConfirmation
        if (!isStart
                && passwordConfirmation.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "passwordConfirmation"
    }

    fun onPromoCodeChanged(promoCode: String) {
        registrationModel.promoCode = promoCode
        if (!isStart
                && promoCode.replace(" ", "").length > 0) {
            isStart = true
            viewState.logStartFirst()
        }
        rowString = "promoCode"
    }

    /**
     * Checkbox handlers only store the flag; whether it is required is set through the
     * setNeedValidate* methods.
     */
    fun onOlderThanCheckChanged(isOlderThan: Boolean) {
        registrationModel.isOlderThan = isOlderThan
    }

    fun onDriveExperienceCheckChanged(isHaveDriveExperience: Boolean) {
        registrationModel.isHaveDriveExperience = isHaveDriveExperience
    }

    /**
     * Picked document images are stored as URIs. Like text fields they update rowString, but they
     * never trigger logStartFirst.
     */
    fun onPassportFirstPagePicked(selectedImageUri: Uri) {
        registrationModel.passportFirstPage = selectedImageUri
        rowString = "PassportFirstPage"
    }

    fun onPassportRegistrationPicked(selectedImageUri: Uri) {
        registrationModel.passportRegistrationPage = selectedImageUri
        rowString = "PassportRegistration"
    }

    fun onDriveLicenseFrontPicked(selectedImageUri: Uri) {
        registrationModel.driveLicenseFront = selectedImageUri
        rowString = "DriveLicenseFront"
    }

    fun onDriveLicenseBackPicked(selectedImageUri: Uri) {
        registrationModel.driveLicenseBack = selectedImageUri
        rowString = "DriveLicenseBack"
    }

    fun onSelfieDrivePicked(selectedImageUri: Uri) {
        registrationModel.selfieDriveLicense = selectedImageUri
        rowString = "SelfieDrive"
    }

    fun onTermOfUseCheckChanged(termOfUse: Boolean) {
        registrationModel.termOfUse = termOfUse
    }

    fun onContractAgreeCheckChanged(contractAgreement: Boolean) {
        registrationModel.contractAgreement = contractAgreement
    }

    fun onPersonalDataAgreeCheckChanged(personalDataAgree: Boolean) {
        registrationModel.personalDataAgree = personalDataAgree
    }

    fun onCaptchaTextChanged(captcha: String) {
        // The safe call drops typing made before any captcha has loaded, since captcha stays null
        // until onResult sets it.
        registrationModel.captcha?.mUserInputCaptcha = captcha
    }

    /**
     * Requests a fresh captcha, which replaces the model that held the previous input.
     */
    fun onCaptchaImageClick() {
        registerUserUseCase.getCaptcha(LoadCaptchaCallbackImpl())
    }

    /**
     * An inner class so it can write registrationModel and reach viewState; a failed load hides
     * the captcha instead of showing an error.
     */
    inner class LoadCaptchaCallbackImpl : RegisterUserUseCase.LoadCaptchaCallback {
        override fun onResult(captchaModel: CaptchaModel) {
            Log.d("lanvavex", "New captcha requested")
            registrationModel.captcha = captchaModel
            viewState.showCaptcha(registrationModel.captcha!!.mImageBytes)
        }

        override fun onDataNotAvailable() {
            Log.d("lanvavex", "Can't receive captcha")
            viewState.hideCaptcha()
        }

    }

    /**
     * Done and cancel behave the same: both cancel the pending attach operation and go on to the
     * map.
     */
    fun onBankCardAttachDone() {
        attachBankCardUseCase.cancel()
        loginUser()
    }

    fun onBankCardAttachCancel() {
        attachBankCardUseCase.cancel()
        loginUser()
    }

    /**
     * Here login only means showing the map; no credentials are sent from this presenter.
     */
    private fun loginUser() {
        viewState.showMap()
    }

    /**
     * Persists the draft each time the screen stops, so edits are kept when the screen goes to the
     * background.
     */
    fun onStop() {
        userSettingsRepository.registrationData = registrationModel
    }

    /**
     * onExit runs before disposal so that it still sees the final model.
     */
    override fun onDestroy() {
        onExit()
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Only an unfinished registration saves the draft and reports a PotentialClient built from it.
     */
    private fun onExit() {
        if (!isRegistrationPassed) {
            userSettingsRepository.registrationData = registrationModel
            val potentialClient = PotentialClient()
            potentialClient.fillFrom(registrationModel)
            unfinishedRegistrationUseCase.execute(potentialClient)
        }
    }

    fun onBackClick() {
        redirectToLogin()
    }

    /**
     * Passes the branding auth mode on to the login screen, which needs the branding callback to
     * have run first.
     */
    private fun redirectToLogin() {
        viewState.showLoginScreen(brandingInfoWrapper.brandingInfo.authentication.authenticationMode)
    }

    /**
     * These setters forward to the validation use case and take effect on the next
     * onSendButtonClick; they change no presenter state.
     */
    fun setNeedValidateContractAgreement(needValidate: Boolean) {
        validateRegistrationInputUseCase.setValidateContractAgreement(needValidate)
    }

    fun setNeedValidateTermsOfUse(needValidate: Boolean) {
        validateRegistrationInputUseCase.setValidateTermsOfUse(needValidate)
    }

    fun setNeedValidatePersonalDataAgreement(needValidate: Boolean) {
        validateRegistrationInputUseCase.setValidatePersonalDataAgreement(needValidate)
    }

    fun setNeedValidateIsHaveDriveExperience(needValidate: Boolean) {
        validateRegistrationInputUseCase.setValidateIsHaveDriveExperience(needValidate)
    }

    fun setNeedValidateIsOlderThan(needValidate: Boolean) {
        validateRegistrationInputUseCase.setValidateIsOlderThan(needValidate)
    }

    var isButtonSubmit = false

    /**
     * A read-only view over BrandingInfo. Each property is computed on access, so it reflects the
     * wrapped object's current values.
     */
    class BrandingInfoWrapper(val brandingInfo: BrandingInfo) {
        val signUpDocuments: List<SignUpDocuments>
            get() = brandingInfo.signUpDocuments

        /**
         * isShowPassword is exactly its negation, so password fields show for every mode other
         * than Sms.
         */
        val isSmsUse: Boolean
            get() = brandingInfo.authentication.authenticationMode == AuthMode.Sms

        val isShowPassword: Boolean
            get() = !isSmsUse

        /**
         * The friends bonus is checked as a percentage or as a fixed amount, depending on
         * usePercentsForFriendsBonus, and the result is OR'd with the sign-up bonus. For example,
         * percent mode with percentForFriendsBonus 0 and signupBonus 100 gives true, while all
         * three at 0 gives false.
         */
        val isShowPromo: Boolean
            get() {
                val bonuses = brandingInfo.bonuses
                return (if (bonuses.usePercentsForFriendsBonus) {
                    bonuses.percentForFriendsBonus != 0
                } else {
                    bonuses.friendsBonus != 0
                }) || bonuses.signupBonus != 0
            }

    }

    /**
     * Logged, not thrown, when the branding stream emits an empty wrapper.
     */
    private class MissingCacheException(message: String) : Exception(message)
}
