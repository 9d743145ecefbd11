package online.lanvavex.app.WebPageDialog

/**
 * An extra button of the web page dialog: its text resource, appearance (0 dark, 1 light) and
 * action, after which the dialog closes.
 */
class ButtonDefinition(
    val TextResourceId: Int,
    val ButtonAppearance: Int,
    val OnClick: Runnable?
)
