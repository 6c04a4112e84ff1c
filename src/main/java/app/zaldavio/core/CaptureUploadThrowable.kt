package app.zaldavio.core

/** Carries a [CaptureUploadError] as a throwable so the original variant can be recovered. */
class CaptureUploadThrowable(val error: CaptureUploadError) : Throwable(error.toString())
