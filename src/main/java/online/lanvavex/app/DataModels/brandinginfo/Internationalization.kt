package online.lanvavex.app.DataModels.brandinginfo

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.R

/**
 * The mask is private so every read goes through getPhoneNumberMask, where a resource flag can
 * blank it.
 */
data class Internationalization(
    private val phoneNumberMask: String = "",
    val currencySymbol: String = "",
    val licencePlateFormat: String = ""
){

    // No mask is applied when the app is set to use raw support numbers
    fun getPhoneNumberMask(): String {
        return if (LanvaVexApplication.instance.resources.getBoolean(
                R.bool.raw_support_number))
            ""
        else
            phoneNumberMask
    }

}
