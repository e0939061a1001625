/*
 * Latitude and longitude tagged with an event name that defaults to "location".
 */
package com.telrero.keybreeze.socket

data class LocationEvent (
    val latitude: Double,
    val longitude: Double,
    val event: String = "location"
)
