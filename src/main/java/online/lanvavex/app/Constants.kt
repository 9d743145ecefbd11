/*
 * Holds app-wide request codes, mutable flags and URL builders. The URL helpers read the base URL
 * through Injector on each call, so the injector's session and config components must be ready
 * before they run.
 */
package online.lanvavex.app

import android.content.res.Resources
import online.lanvavex.app.DataModels.Country
import online.lanvavex.app.presentation.di.Injector

object Constants {
    @JvmField
    val Tag = "lanvavex"

    @JvmField
    val REQUEST_CODE_PIN_ACTIVITY = 111

    var isRefreshZone = false

    @JvmField
    val REQUEST_ATTACH_BANK_CARD_CODE = 888

    @JvmField
    val RESULT_ATTACH_BANK_CARD_CANCEL_CODE = 999

    @JvmField
    var isUseRegionSelection = false

    @JvmField
    var countries: List<Country> = emptyList()
    @JvmField
    var baseUrl = ""

    /**
     * Reads the base URL from the session component's config repository on every call instead of
     * caching it.
     */
    @JvmStatic
    fun getServerUrl(): String = Injector.getInstance()
                .provideSessionComponent()
                .configRepository.baseUrl


    /**
     * For imageId "42" this yields "<server>/CarModel/Image/42"; the id is inserted without URL
     * encoding.
     */
    fun getImageUrl(imageId: String): String {
        return "${getServerUrl()}/CarModel/Image/$imageId"
    }


    @JvmStatic
    val passwordRestoreUrl: String
        get() = "${getServerUrl()}/Content/profile/index.html#/passwordrestore"

    @JvmStatic
    fun getPromoUrl(resources: Resources): String {
        val baseUrl = Injector.getInstance().provideConfigComponent().configRepository.baseUrl
        val userData = Injector.getInstance().provideSessionComponent().sessionRepository.userData!!
        val inviteLink: String? = TranslationTable?.getString(R.string.invite_link)
        var url = if (inviteLink.isNullOrEmpty()) null else inviteLink
        if (url == null) {
            url = baseUrl + "/sign-up"
        }
        return url + (if (url.contains("?")) "&" else "?") + "promo=" + userData.promoCode
    }
}
