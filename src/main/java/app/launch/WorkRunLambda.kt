/*
 * Runs one of three suspended actions chosen by kind on one untyped receiver and returns the
 * result. Kind 0 runs doWork and hands its result, or any thrown Throwable, to future, then
 * returns Unit. Kind 1 returns a_2's a.b(). Any other kind awaits the resolver's conversion
 * source.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.launch

import app.attribution.AttributionAwaitResult
import app.attribution.AttributionResolver
import q1.a_2

/**
 * kind: 0 — doWork() у CoroutineWorker с передачей результата или ошибки в его future,
 * 1 — вызов b() у q1.a_2.a,
 * иначе — ожидание снимка атрибуции.
 */
internal class WorkRunLambda(
    private val kind: Int,
    private val receiver: Any?,
) {
    suspend operator fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            0 -> {
                val w = receiver as androidx.work.CoroutineWorker
                try {
                    val result = w.doWork()
                    w.future.i(result)
                } catch (t: Throwable) {
                    w.future.j(t)
                }
                Unit
            }
            1 -> (receiver as a_2).a.b()
            else -> {
                val r = receiver as AttributionResolver
                // This wait has no time limit of its own, so timedOut is always false here.
                val snapshot = r.conversionSource.await()
                AttributionAwaitResult(snapshot = snapshot, timedOut = false, capabilityMissing = false)
            }
        }
    }
}
