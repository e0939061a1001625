/*
 * Pairs an event name with a list of dongle records.
 */
package com.telrero.keybreeze.socket

data class AppUpdate(
    val event: String,
    val dongles: List<Dongle>
)
