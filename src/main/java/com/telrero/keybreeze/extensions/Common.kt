/*
 * Membership test, and an endless counting sequence, e.g. 3, 4, 5.
 */
package com.telrero.keybreeze.extensions

infix fun <T> Any?.isOneOf(choices: Array<T>): Boolean =
  choices.contains(this)

fun numbers(startingAt: Int = 0) =
  generateSequence(startingAt) { it + 1 }
