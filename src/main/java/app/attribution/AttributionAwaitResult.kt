/*
 * Reports the outcome of one attribution wait: the snapshot, whether the wait timed out, and
 * whether attribution was disabled.
 */
package app.attribution

internal data class AttributionAwaitResult(
    val snapshot: AttributionSnapshot?,
    val timedOut: Boolean,
    val disabled: Boolean
)
