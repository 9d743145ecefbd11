package online.lanvavex.app.Activities

/**
 * Map actions named by the calls that web pages and the session make into the map screen.
 */
class JSInterface(private val mapActivity: MapActivity) {
    companion object {
        const val CALL_FROM_JS_TESTER_DEBUG = 0
        const val CALL_FROM_JS_TESTER_RELEASE = 1
        const val CALL_FROM_JS_TECHKNICIAN_CLICK_ON_CAR = 2
        const val CALL_FROM_JS_DRIVER_CLICK_ON_CAR = 3
        const val CALL_FROM_JS_PARK_CAR = 4
        const val CALL_FROM_JS_CLOSE_PHOTO_DIALOG = 5
    }

    fun callFromJS(code: Int, param: String) {
        when (code) {
            CALL_FROM_JS_TESTER_DEBUG -> mapActivity.enableBetaFunctions(true)
            CALL_FROM_JS_TESTER_RELEASE -> mapActivity.enableBetaFunctions(false)
            CALL_FROM_JS_TECHKNICIAN_CLICK_ON_CAR -> mapActivity.showTechMenu(true)
            CALL_FROM_JS_DRIVER_CLICK_ON_CAR -> mapActivity.showTechMenu(false)
            CALL_FROM_JS_PARK_CAR -> mapActivity.parkCarClick()
            // Photos taken in a dialog that was closed are not sent later.
            CALL_FROM_JS_CLOSE_PHOTO_DIALOG -> mapActivity.mapPresenter.mDamagePhotos.clear()
        }
    }
}
