// Stand-in for the QuickPlay SDK's error type (com.quickplay.vstb7.error): only what this app reads.
package com.quickplay.vstb7.error

/** [internalError] is the cause, when there is one. */
open class Error(val errorCode: Int, val errorMessage: String, val internalError: Error? = null)
