package com.telrero.keybreeze.device

/**
 * The devices of one scan: the one paired to this user, if found, and the others.
 */
data class DeviceResults(val primaryDevice: LocalDevice?, val otherDevices: List<LocalDevice>) {
    companion object {
        val NONE = DeviceResults(null, emptyList())
    }
}
