/*
 * Maps an Android string resource id to the key used in the server translation table: the
 * resource's entry name is looked up in a fixed rename map, and names not in the map are used as
 * the key unchanged.
 */
package online.lanvavex.app

object TranslationCodes {
  private val codes  = mapOf(
          "promo_instruction_percent" to "freerides.describe",
          "promo_instruction_no_percent" to "freerides.describe",
          "promo_invite_message" to "freerides.button",
          "reserveTitle" to "carview.reservebuttontitle",
          "cancel_book_or_finish_rent" to "car.window.finishrent",
          "finish_rent" to "car.window.finishrent",
          "cancel_book_button_title" to "car.window.finishbook",
          "corporate" to "corparative",
          "lockTitle" to "carView.lockButtonTitle",
          "andSetParkingMode" to "carView.lockButtonSubTitle",
          "unlockTitle" to "carView.openCarNormalTitle",
          "and_start_the_rent_mode_subtitle" to "carView.unlockButtonSubTitle",
          "parkButton" to "car.window.park",
          "park_car_photo_dialog" to "closecar.text",
          "are_you_really_want_to_finish_rent" to "closecar.text",
          "scanTheCode" to "qr.scanCode",
          "first_minutes_free" to "carview.freeMinutes",
          "technician_organizations_button" to "technician.viewOrganizations",
          "nav_menu_label_purchase_bonuses" to "menu.purchaseBonuses"
  )

  fun getCommonCode (id: Int) : String {
      val resources = LanvaVexApplication.getInstance().resources
      val resourceName = resources.getResourceEntryName(id)
      // Several entry names share one key, e.g. finish_rent and cancel_book_or_finish_rent both
      // give car.window.finishrent, while an unmapped name such as ok is returned as it is.
      if (codes.containsKey(resourceName))
          return codes[resourceName].toString()
      return resourceName
  }
}
