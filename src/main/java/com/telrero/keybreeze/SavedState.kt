/*
 * Keeps the user's session and profile in Kotpref-backed preferences and maps the stored role to a
 * device type; signed in means a token plus a role that maps to a type.
 */
package com.telrero.keybreeze

import com.chibatching.kotpref.KotprefModel
import com.telrero.keybreeze.device.DeviceType

object SavedState : KotprefModel() {

    @JvmStatic
    var userJWTToken by nullableStringPref()

    @JvmStatic
    var userId by nullableStringPref()
    @JvmStatic
    var userRole by nullableStringPref() // "admin", "agent", "rep"

    @JvmStatic
    var userName by nullableStringPref()
    @JvmStatic
    var userPhone by nullableStringPref()
    @JvmStatic
    var userEmail by nullableStringPref()
    @JvmStatic
    var userCompany by nullableStringPref()

    fun isSignedIn(): Boolean = userJWTToken != null && deviceType != null

    val deviceType: DeviceType?
        get() {
            val role = userRole ?: return null
            return when(role) {
                "rep" -> DeviceType.MVP
                "admin" -> DeviceType.MVP
                "agent" -> DeviceType.CAR
                else -> null
            }
        }

    @JvmStatic
    fun signOut() {
        // Only the token is cleared, so isSignedIn turns false while the role, name and other
        // profile fields stay stored.
        userJWTToken = null
    }

}
