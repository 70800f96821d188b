// Stand-in for the QuickPlay SDK's async types (com.quickplay.vstb7.async): only what this app calls.
package com.quickplay.vstb7.async

fun interface Callback<T, E> {
    fun complete(value: T?, error: E?)
}

sealed class Result<out T, out E> {
    data class Success<out T>(val value: T) : Result<T, Nothing>()
    data class Failure<out E>(val value: E) : Result<Nothing, E>()
}
