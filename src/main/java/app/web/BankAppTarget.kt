/*
 * Value holder pairing a deep link with a package name and tag.
 */
package app.web

data class BankAppTarget(
    @JvmField val deepLink: String,
    @JvmField val packageName: String,
    @JvmField val tag: String
)
