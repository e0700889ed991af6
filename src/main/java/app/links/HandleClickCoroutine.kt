/*
 * Forwards a clicked Uri and its input event to manager.registerClick.
 */
package app.links

import android.net.Uri
import android.view.InputEvent

suspend fun LinkService.handleClick(
    uri: Uri,
    event: InputEvent,
) {
    manager.registerClick(uri, event)
}
