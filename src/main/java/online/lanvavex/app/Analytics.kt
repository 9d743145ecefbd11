/*
 * Fans out each analytics event to every registered AnalyticsDelegate, such as
 * AdvertisingAnalytics. Callers register delegates with add, then call event with an
 * AnalyticsEvent constant, an optional extra string and an integer value, and each delegate gets
 * the same three arguments in the order it was added. Because this is a singleton object, one
 * delegate list is shared by the whole process, so a delegate must be added before any event it
 * should see.
 */
package online.lanvavex.app

object Analytics {

    /**
     * The constant names are the event identifiers themselves; a delegate that sends name passes
     * them on as they stand, so renaming any constant changes the string a receiver gets.
     */
    enum class AnalyticsEvent {
        signin_biometric_error,
        signin_biometric_ok,
        signin_first_click,
        signin_phone_sent,
        signin_phone_error,
        signin_captcha_sent,
        signin_captcha_error,
        signin_pincode_sent,
        signin_result_ok,
        signin_result_error,
        signin_license_ok,
        signin_licence_rejected,
        signup_register_tap,
        signup_name_filled,
        signup_surname_filled,
        signup_patronymic_filled,
        signup_phone_filled,
        signup_email_filled,
        signup_password_filled,
        signup_password2_filled,
        signup_captcha_filled,
        signup_promo_filled,
        signup_passport1_taked,
        signup_passport2_taked,
        signup_driverlicense1_taked,
        signup_driverlicense2_taked,
        signup_selfie1_taked,
        signup_agreement_checked,
        signup_privacypolicy_checked,
        signup_rules_checked,
        signup_submit_sent,
        signup_submit_error,
        signup_submit_ok,
        signup_attachbankcard_tap,
        signup_agreement_checkbox_1,
        signup_agreement_checkbox_2,
        signup_agreement_checkbox_3,
        map_refresh_tap,
        map_cluster_tap,
        map_marker_tap,
        ride_book_tap,
        ride_allowed,
        ride_book_success,
        ride_book_sent,
        ride_book_ok,
        ride_rate_choise,
        ride_book_error,
        ride_blink_sent,
        ride_finishrent_tap,
        ride_finishrent_sent,
        ride_finishrent_ok,
        ride_finishrent_error,
        ride_inspect_sent,
        ride_inspect_ok,
        ride_inspect_error,
        ride_inspect_tap,
        ride_park_tap,
        ride_car_ok,
        ride_park_ok,
        ride_park_error,
        ride_park_sent,
        ride_start_tap,
        ride_start_sent,
        ride_start_ok,
        ride_start_error,
        bankcards_add_tap,
        bankcards_add_ok,
        bankcards_add_error,
        bankcards_delete_tap,
        bankcards_delete_ok,
        bankcards_delete_error,
        bankcards_debt_tap,
        bankcards_debt_sent,
        bankcards_debt_ok,
        bankcards_debt_error,
        marketing_ratefrommap_call,
        marketing_ratefromchekout_call,
        marketing_rategood_tap,
        marketing_ratebad_tap,
        marketing_ratecancel_tap,
        test
    }

    /**
     * Duplicates are not filtered: adding the same delegate twice makes it receive every event
     * twice.
     */
    val array = mutableListOf<AnalyticsDelegate>()

    fun add(analyticsDelegate: AnalyticsDelegate) {
        array.add(analyticsDelegate)
    }

    /**
     * Delegates run synchronously on the calling thread, in insertion order; with no delegates the
     * call does nothing, and an exception from one delegate propagates to the caller and skips the
     * ones after it.
     */
    fun event(event: AnalyticsEvent, extra: String?, value: Int) {
        array.forEach{
            it.event(event, extra, value)
        }
    }

}
