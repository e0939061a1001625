package com.telrero.keybreeze.device

enum class DeviceType {
    CAR,
    MVP;

    companion object {
        /**
         * Reads the dongle's device-type characteristic; null for a text that names no type.
         */
        fun parse(text: String?): DeviceType? = values().firstOrNull { it.name.equals(text?.trim(), ignoreCase = true) }
    }
}
