package app.zaldavio.phone.ui

/** One onboarding checklist step. */
internal class OnboardingStep(
    val badge: String,
    val title: String,
    val body: String? = null,
    val bullets: List<String>? = null,
    val chip: String? = null,
    val button: String,
)
