/*
 * Carries app-wide configuration: photo-count minimums, free booking time, feature flags and
 * nested radar settings, all defaulting to empty, zero or false.
 */
package online.lanvavex.app.DataModels

import online.lanvavex.app.DataModels.radar.SettingsCarRadar

data class Settings (
        var nextAppUrl: String = ""
        , val isUseCaptchaOnSignUp: Boolean = false
        , val minPhotoCountOnFinishOrder: Int = 0
        , val minPhotoCountOnPark: Int = 0
        , val registrationPageUrl: String = ""
        , val maxPhotosCountOnInspect: Int = 0
        , val carRadar: SettingsCarRadar = SettingsCarRadar()
        , val freeBookSeconds: Long = 0
        , val isSupportChatAvailable: Boolean = false
        , val isInsuranceEnabled: Boolean = false
) {
        /**
         * Integer division truncates to whole minutes, so 150 free seconds give 2, and anything
         * under 60 gives 0.
         */
        val freeBookMinutes: Int get() = (freeBookSeconds / 60).toInt()
}
