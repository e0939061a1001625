/*
 * Defines the operations a KeyBreeze dongle offers. The properties give values held at hand, and
 * the methods return promises for device round trips.
 */
package com.telrero.keybreeze.device

import nl.komponents.kovenant.Promise

interface LocalDevice {
    val ssid: String?

    val hasInternetAccess: Boolean

    val accessToken: String?

    val name: String?

    val deviceType: DeviceType?

    fun isSignedIn(): Boolean {
        // Signed in simply means a non-empty token was read.
        return accessToken != null
    }

    fun hasInternetAccess(): Promise<Boolean, Exception>
    fun scanWifi(): Promise<String, Exception>
    fun setWifi(ssid: String, passphrase: String, cancelable: Boolean): Promise<Unit, Exception>
    fun setAccessToken(token: String): Promise<Unit, Exception>
    fun setName(name: String): Promise<Unit, Exception>
}
