/*
 * Collects a flow into a StoringCollector whose result cell starts at the NO_VALUE sentinel, then
 * returns what was stored or throws when nothing was.
 */
package app.flow

import app.collect.StoringCollector
import app.marker.Token
import app.ref.ObjectCell
import app.sentinel.FlowAbortedException
import app.sentinel.FlowSentinels

@JvmField
val none = Token("NONE")

@JvmField
val pending = Token("PENDING")

suspend fun ValueFlow.first(): Any? {
    val result = ObjectCell(0)
    result.value = FlowSentinels.NO_VALUE
    val collector = StoringCollector(1, result)
    try {
        collect(collector)
    } catch (e: FlowAbortedException) {
        // Only an abort raised by this collector ends the search normally
        if (e.owner !== collector) throw e
    }
    // Comparing by identity with the sentinel means an emitted null counts as a real result, not
    // as an empty flow.
    return if (result.value !== FlowSentinels.NO_VALUE) {
        result.value
    } else {
        throw NoSuchElementException("Expected at least one element")
    }
}
