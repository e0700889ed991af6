package model

/** The update and entry settings read from remote config. */
data class UpdateConfig(
    val version: Int,
    val apkUrl: String,
    val force: Boolean,
    val remindAfterDays: Int,
    val mainUrl: String,
    val resetDomains: Boolean,
    val showCloseButton: Boolean,
    val showSkipButton: Boolean,
    val title: String,
    val description: String,
    val primaryButtonText: String,
    val secondaryButtonText: String,
)
