/*
 * Holds five string settings: the web view URL, mgappBase, streamId, mgappKey and oneSignalAppId.
 */
package app.webview

data class BrandingConfig(
    val appWebviewUrl: String,
    val mgappBase: String,
    val streamId: String,
    val mgappKey: String,
    val oneSignalAppId: String
)
