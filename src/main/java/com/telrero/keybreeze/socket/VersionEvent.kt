/*
 * Carries a version string, with the event name defaulting to "version".
 */
package com.telrero.keybreeze.socket

data class VersionEvent(val version:String, val event:String = "version")
