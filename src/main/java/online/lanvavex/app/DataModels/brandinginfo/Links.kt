/*
 * Holds branding URLs, each defaulting to an empty string; only splashImage is nullable and
 * defaults to null.
 */
package online.lanvavex.app.DataModels.brandinginfo

data class Links(
    val helpUrl: String = "",
    val ratesUrl: String = "",
    val rulesUrl: String = "",
    val privacyPolicyUrl: String = "",
    val licenceAgreementUrl: String = "",
    val contractUrl: String = "",
    val refuelingRulesUrl: String = "",
    val privateDataProcessingConsent: String = "",
    val splashImage: String? = null
)
