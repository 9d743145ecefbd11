package online.lanvavex.app.widgets.map.googleMapbox

/**
 * A callback that does nothing.
 */
internal object NoOpHandler : () -> Unit {
    override fun invoke() {}
}
