package app.web

data class BankAppTarget(
    val deepLink: String,
    val packageName: String,
    val tag: String
)
