/*
 * Groups the brand's configuration sections into one data class. Each section has a default, so
 * missing parts still give a usable object. Currency strings are built from the i18n symbol and
 * app string resources.
 */
package online.lanvavex.app.DataModels.brandinginfo

import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.Settings
import online.lanvavex.app.DataModels.TranslationTableJson
import online.lanvavex.app.R

data class BrandingInfo(

        val company: Company = Company(),
        val i18n: Internationalization = Internationalization(),
        val restrictions: Restrictions = Restrictions(),
        val bonuses: Bonuses = Bonuses(),
        val settings: Settings = Settings(),
        val authentication: AuthenticationSettings = AuthenticationSettings(),


        val signUpDocuments: List<SignUpDocuments> = emptyList(),

        val licenceAgreementUrl: String? = null,

        val socialMedia: SocialMedia? = null,

        val links: Links? = null,
        val translationTable: TranslationTableJson? = null,
        /** How booking works for the brand: one of the MODE_ values, or null for the usual flow. */
        val mode: String? = null
) {
    /**
     * Returns the mode property unchanged.
     */
    fun get_mode(): String? = mode

    companion object {
        /**
         * The allowed non-null values of mode, compared as plain strings.
         */
        const val MODE_BOOKONLINE = "bookonline"
        const val MODE_BOOKPARKRENT = "bookparkrent"
        const val MODE_EVROCARSHARE = "evrocarshare"
    }

    /**
     * Reads resources through the global application instance on every call, so it needs that
     * instance to be set.
     */
    private fun getString(resId: Int): String = LanvaVexApplication.instance.getString(resId)

    // Falls back to the default currency string when no symbol is configured
    val currency: String
        get() = i18n.currencySymbol.takeIf { it.isNotEmpty() } ?: getString(R.string.rub)

    /**
     * Appends the per-km resource suffix to currency, recomputed on each access. For example, a
     * symbol "$" gives "$" followed by that suffix.
     */
    val currencyKm
        get() = "$currency${getString(R.string.rub_km)}"

    /**
     * Built like currencyKm, but with the per-minute suffix.
     */
    val currencyMin
        get() = "$currency${getString(R.string.rub_min)}"

}
