/*
 * Adapts several unrelated actions to one (Any?) -> Any? function: kind picks the branch in
 * invoke, which casts target to the type that branch needs, so a mismatched target throws
 * ClassCastException.
 */
package app.callback

import com.ixvavel.pin.up.templates.screens.WebViewActivity
import provider.ValueProvider

// kind selects which of the bundled callbacks runs on invoke
class CallbackFunction(val kind: Int, val target: Any?) : (Any?) -> Any? {

    /**
     * Builds kind 0, so invoking completes the request with null and returns Unit.
     */
    constructor(request: PendingRequest, source: RequestSource?) : this(0, request)

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                (target as PendingRequest).complete(null)
                Unit
            }
            1 -> if (value === target as AbstractCollection<*>) "(this Collection)" else value.toString()
            2 -> (target as kotlin.text.e_2).c(value as Int)
            3 -> (target as ValueProvider).invoke()
            else -> {
                val activity = target as WebViewActivity
                activity.downloadHandler.download(value as String)
                Unit
            }
        }
    }
}
