/*
 * Gives Java callers a static addLine, with a private buffer and a constant enabled flag.
 */
package online.lanvavex.app

object DebugMessages {
    private const val enabled = false

    private val stringBuilder = StringBuilder()

    @JvmStatic
    fun addLine(line: String) {
    }
}
