package online.lanvavex.app.Activities

/**
 * Button actions of the park/finish photo dialog.
 */
interface DialogAction {
    fun finishRentDialog()

    fun takePhotoButtonClick(enabled: Boolean)

    fun finishRentClick(onSucessListener: Function0<Unit>)
}
