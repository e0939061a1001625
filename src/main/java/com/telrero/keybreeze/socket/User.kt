/*
 * Immutable user record with id, name, email and nullable phone.
 */
package com.telrero.keybreeze.socket

data class User(
        val id: Int,
        val name: String,
        val email: String,
        val phone: String?
)
