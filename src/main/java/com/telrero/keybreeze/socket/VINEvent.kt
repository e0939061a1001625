/*
 * Carries a VIN string, with the event name defaulting to "vin".
 */
package com.telrero.keybreeze.socket

data class VINEvent(val vin:String, val event:String = "vin")
