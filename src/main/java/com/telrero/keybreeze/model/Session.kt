/*
 * Mutable state for one session: its vehicle, status, battery voltage readings and messages keyed
 * by string.
 */
package com.telrero.keybreeze.model

import com.telrero.keybreeze.socket.Car

data class Session(
    var session_id: String = "",
    var vin: String = "",
    var car: Car? = null,
    var status: String = "",
    var voltage: Float? = null,
    var low_voltage: Boolean = false,
    var messages: HashMap<String, Message> = hashMapOf()
)
