package online.lanvavex.app.widgets.map.googleMapbox.factory

/**
 * The description of a marker to add, made by a MapFactory.
 */
interface MarkerOptionsWrapper {
    fun icon(iconWrapper: IconWrapper)

    /**
     * Takes the look of [other] (icon, title, snippet) into these options.
     */
    fun copyFrom(other: MarkerOptionsWrapper)
}
