package app.update

import app.push.PushRegistration
import com.ixvavel.pin.up.templates.screens.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** MainActivity's registration coroutine: waits until push is ready for the install UUID. */
class StoredValueCoroutine(
    private val activity: MainActivity,
    private val installUuid: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.dependencyLazy.value as PushRegistration).awaitPushReady(installUuid)
    }
}
