/*
 * Bundles an optional URL with a branch label and an ordered list of step strings.
 */
package app.attribution

internal data class AttributionUrlDiagnostics(
    val url: String?,
    val branch: String,
    val steps: List<String>
)
