/*
 * Suspending init that returns whatever manager.fetchStatus returns.
 */
package app.links

suspend fun LinkService.`init`() = manager.fetchStatus()
