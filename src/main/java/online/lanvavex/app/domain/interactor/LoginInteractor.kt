package online.lanvavex.app.domain.interactor

class LoginInteractor {

    /** A phone number has 10 to 15 digits; spaces, dashes, brackets and a leading + are allowed. */
    fun isValidPhoneNumber(phone: String): Boolean =
            phone.matches(Regex("\\+?[0-9 ()-]+")) && phone.count { it.isDigit() } in 10..15
}
