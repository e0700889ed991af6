/*
 * Passes an incoming Uri straight to manager.registerUri, adding no logic.
 */
package app.links

import android.net.Uri

suspend fun LinkService.handleUri(uri: Uri) {
    manager.registerUri(uri)
}
