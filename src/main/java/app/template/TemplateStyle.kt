package app.template

// ---------- DTO ----------
class TemplateStyle(
    val image: String? = null,
    val titleTextColor: String? = null,
    val bodyTextColor: String? = null
)
