/*
 * Bundles an optional URL with a strategy label and an ordered list of step strings.
 */
package app.attribution

internal data class AttributionUrlDiagnostics(
    val url: String?,
    val strategy: String,
    val steps: List<String>
)
