package app.flow

import app.ref.BooleanCell

// Skips values while the predicate holds, then forwards every value once one fails it.
class ConditionalCollector(
    private val state: BooleanCell,
    private val downstream: ValueCollector,
    private val predicate: suspend (Any?) -> Boolean
) : ValueCollector {
    override suspend fun emit(value: Any?) {
        if (state.value) {
            downstream.emit(value)
        } else {
            if (!predicate.invoke(value)) {
                state.value = true
                downstream.emit(value)
            }
        }
    }
}
