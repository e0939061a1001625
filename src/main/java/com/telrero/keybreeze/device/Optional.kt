/*
 * Wraps a value that may be null. wrap turns null into None and anything else into Some, and
 * unwrap returns the value, or null for None.
 */
package com.telrero.keybreeze.device

sealed class Optional<out T> {
    class Some<out T>(val value: T) : Optional<T>() {
        override fun unwrap(): T {
            return value
        }
    }

    object None : Optional<Nothing>() {
        override fun unwrap(): Nothing? {
            return null
        }
    }

    companion object {
        fun <T> wrap(value: T?): Optional<T> {
            return value?.let { Some(it) } ?: None
        }
    }

    abstract fun unwrap(): T?
}
