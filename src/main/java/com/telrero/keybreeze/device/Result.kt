/*
 * Holds either a success value or a Throwable, so streams can carry failures as items.
 */
package com.telrero.keybreeze.device

sealed class Result<out T> {
    data class Ok<out T>(val data: T) : Result<T>()
    data class Error<out T>(val throwable: Throwable) : Result<T>()
}
