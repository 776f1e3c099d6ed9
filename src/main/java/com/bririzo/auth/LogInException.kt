package com.bririzo.auth

/**
 * A sign-in that the server ended with an error: its error code and message from the redirect.
 */
class LogInException(val error: String?, message: String?) : Exception(message)
