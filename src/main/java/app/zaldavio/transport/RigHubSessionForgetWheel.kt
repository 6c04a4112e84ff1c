package app.zaldavio.transport

// Step run inside forgetWheel; it completes without doing anything.
private val forgetWheelStep: suspend () -> Unit = {}
