/*
 * Snapshot of one dongle: its vehicle, voltage readings and any current session.
 */
package com.telrero.keybreeze.socket

data class Dongle(
    val id: String,
    val vin: String?,
    val car: Car?,
    val low_voltage: Boolean,
    val voltage: Float?,
    val session: Session?
)
