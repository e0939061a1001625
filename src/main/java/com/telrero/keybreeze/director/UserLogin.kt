package com.telrero.keybreeze.director

/**
 * Request body for login; property names become the JSON keys.
 */
internal class UserLogin(val email: String, val password: String)
