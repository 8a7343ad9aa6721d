package io.ionic.libs.ionnativeislandslib

/** A rejected bridge operation: the error [code] and its [message] for the page. */
data class NativeIslandsBridgeValidationError(val code: String, val message: String)
