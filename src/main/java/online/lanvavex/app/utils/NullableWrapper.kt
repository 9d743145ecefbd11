package online.lanvavex.app.utils

/**
 * Holds a value that may be null, so it can be passed through Rx streams.
 */
data class NullableWrapper<out T>(val value: T? = null)
