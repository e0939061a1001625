/*
 * Session status: whether it is active, which sides are connected, the optional rep and a Firebase
 * path.
 */
package com.telrero.keybreeze.socket

data class Session(
    val id: String,
    val active: Boolean,
    val dongle_connected: Boolean,
    val translator_connected: Boolean,
    val rep: User?,
    val rep_online: Boolean,
    val firebase_path: String
)
