/*
 * Answers feature-flag queries by reading one boolean resource for each AppFeature. Each flag's
 * value comes from the app's resource set rather than from code.
 */
package online.lanvavex.app.data

import android.content.Context

import online.lanvavex.app.R
import online.lanvavex.app.data.FeaturesManager.AppFeature

class ResourceFeaturesManager(val context: Context) : FeaturesManager {

    /**
     * The when covers every AppFeature, so a new feature needs a new branch mapping it to a
     * boolean resource. The resource is read again on each call and is not cached.
     */
    override fun isFeatureEnabled(appFeature: AppFeature): Boolean = when(appFeature) {
        AppFeature.CALL_TAXI -> context.resources.getBoolean(R.bool.call_taxi_button)
        AppFeature.REGISTRATION_DOCUMENTS_INSTRUCTION -> context.resources.getBoolean(R.bool.registration_documents_instruction)
        AppFeature.CERTIFICATES -> context.resources.getBoolean(R.bool.show_vouchers_menu)
        AppFeature.SHOW_PROMO_WHILE_PROCESSING_OPERATION -> context.resources.getBoolean(R.bool.showPromoWhileProcessingOperation)
        AppFeature.DOCUMENTS_CHECK_DIALOG -> context.resources.getBoolean(R.bool.documents_check_dialog)
        AppFeature.DISABLE_RENT_COMPLETION_DURING_SUBSCRIPTION -> context.resources.getBoolean(R.bool.disable_rent_complete_button_during_subscription)
        AppFeature.RAW_SUPPORT_NUMBER -> context.resources.getBoolean(R.bool.raw_support_number)
        AppFeature.REFUELING_SCREEN -> context.resources.getBoolean(R.bool.show_refueling_screen)
    }
}
