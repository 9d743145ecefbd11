package online.lanvavex.app.ExistingDamage

/**
 * A page of the existing-damage pager; title is the string resource shown above it.
 */
interface ExistingDamageChild {
    val title: Int
}
