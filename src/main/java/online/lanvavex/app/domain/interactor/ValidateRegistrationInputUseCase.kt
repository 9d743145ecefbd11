/*
 * Runs each check of the registration form in turn and gathers every failure into one list rather
 * than stopping at the first, so an empty list means the form passed. Five switches held on the
 * instance decide whether the age, driving experience and three agreement checks run. They start
 * on and keep their last set value for every later call. The password pair is checked only in
 * Password authentication mode, and the phone number is judged by the login interactor.
 */
package online.lanvavex.app.domain.interactor

import android.util.Patterns
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.presentation.view.RegistrationView
import online.lanvavex.app.presentation.view.RegistrationView.RegistrationInputError

/**
 * Checks the registration form before it is sent. The agreements and the age and experience
 * confirmations are checked unless the screen hides them and turns their check off.
 */
class ValidateRegistrationInputUseCase(private val loginInteractor: LoginInteractor) {

    /**
     * Each switch keeps its value for the life of this instance, so a screen that turns one off
     * must turn it back on itself if the same instance is used again.
     */
    private var validateContractAgreement = true
    private var validateTermsOfUse = true
    private var validatePersonalDataAgreement = true
    private var validateIsHaveDriveExperience = true
    private var validateIsOlderThan = true

    fun setValidateContractAgreement(validate: Boolean) {
        validateContractAgreement = validate
    }

    fun setValidateTermsOfUse(validate: Boolean) {
        validateTermsOfUse = validate
    }

    fun setValidatePersonalDataAgreement(validate: Boolean) {
        validatePersonalDataAgreement = validate
    }

    fun setValidateIsHaveDriveExperience(validate: Boolean) {
        validateIsHaveDriveExperience = validate
    }

    fun setValidateIsOlderThan(validate: Boolean) {
        validateIsOlderThan = validate
    }

    /**
     * Errors come out in the order the checks are written, surname first and agreements last; for
     * example, a form with only a blank name and no selfie gives [EmptyName,
     * EmptySelfieDriveLicense].
     */
    fun execute(model: RegistrationView.RegistrationModel, brandingInfo: BrandingInfo): ArrayList<RegistrationInputError> {
        val errors = ArrayList<RegistrationInputError>()
        if (model.surname.isNullOrBlank()) errors.add(RegistrationInputError.EmptySurname)
        if (model.name.isNullOrBlank()) errors.add(RegistrationInputError.EmptyName)
        // A null or blank email fails before the matcher runs, so the matcher is never handed
        // null.
        if (model.email.isNullOrBlank() || !Patterns.EMAIL_ADDRESS.matcher(model.email).matches()) errors.add(RegistrationInputError.IncorrectEmail)
        // A missing phone number is passed on as an empty string, leaving the decision to the
        // interactor.
        if (!loginInteractor.isValidPhoneNumber(model.phoneNumber ?: "")) errors.add(RegistrationInputError.IncorrectPhoneNumber)
        if (brandingInfo.authentication.authenticationMode == AuthMode.Password) {
            // At most one password error is added: the confirmation is compared only once a
            // password is present, so an empty password with an empty confirmation gives
            // IncorrectPassword alone.
            if (model.password.isNullOrEmpty()) errors.add(RegistrationInputError.IncorrectPassword)
            else if (model.password != model.passwordConfirmation) errors.add(RegistrationInputError.IncorrectPasswordConfirmation)
        }
        if (validateIsOlderThan && !model.isOlderThan) errors.add(RegistrationInputError.notOlderThanError)
        if (validateIsHaveDriveExperience && !model.isHaveDriveExperience) errors.add(RegistrationInputError.noDrivingExperienceError)
        // The five photos are checked only for being present, not for their content.
        if (model.passportFirstPage == null) errors.add(RegistrationInputError.EmptyPassportFirstPage)
        if (model.passportRegistrationPage == null) errors.add(RegistrationInputError.EmptyPassportRegistrationPage)
        if (model.driveLicenseFront == null) errors.add(RegistrationInputError.EmptyDriveLicenseFront)
        if (model.driveLicenseBack == null) errors.add(RegistrationInputError.EmptyDriveLicenseBack)
        if (model.selfieDriveLicense == null) errors.add(RegistrationInputError.EmptySelfieDriveLicense)
        if (validateTermsOfUse && !model.termOfUse) errors.add(RegistrationInputError.DisagreeTermOfUse)
        if (validateContractAgreement && !model.contractAgreement) errors.add(RegistrationInputError.DisagreeContractAgreement)
        if (validatePersonalDataAgreement && !model.personalDataAgree) errors.add(RegistrationInputError.DisagreePersonalData)
        return errors
    }
}
