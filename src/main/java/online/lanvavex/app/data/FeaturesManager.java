/*
 * Answers, for each AppFeature value, whether that feature is switched on.
 */
package online.lanvavex.app.data;

/**
 * Which optional features the build has.
 */
public interface FeaturesManager {

    boolean isFeatureEnabled(AppFeature appFeature);

    /**
     * Eight switchable features; the implementation decides each one.
     */
    enum AppFeature {
        CALL_TAXI,
        REGISTRATION_DOCUMENTS_INSTRUCTION,
        CERTIFICATES,
        SHOW_PROMO_WHILE_PROCESSING_OPERATION,
        DOCUMENTS_CHECK_DIALOG,
        DISABLE_RENT_COMPLETION_DURING_SUBSCRIPTION,
        RAW_SUPPORT_NUMBER,
        REFUELING_SCREEN
    }
}
