/*
 * Wraps a single result string, which has no default and must be supplied.
 */
package online.lanvavex.app.DataModels.post3ds

class Post3DsResponse(
    val result: String,
)
