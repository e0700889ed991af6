package app.update

import app.push.PushRegistration
import com.ixvavel.pin.up.templates.screens.MainActivity
import kotlinx.coroutines.CoroutineScope

/** MainActivity's registration coroutine: waits until push is ready for the install UUID. */
class StoredValueCoroutine(
    private val activity: MainActivity,
    private val installUuid: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (activity.dependencyLazy.value as PushRegistration).awaitPushReady(installUuid)
    }
}
