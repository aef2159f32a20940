package com.example.ctrl891.controller

// Empty lambda handed to KotlinLogging.logger; the logger name comes from the enclosing class.
internal object XmlRpcControllerLoggerClosure : () -> Unit {
    /**
     * Does nothing when called; it exists only to be passed as a lambda.
     */
    override fun invoke() {
    }
}
