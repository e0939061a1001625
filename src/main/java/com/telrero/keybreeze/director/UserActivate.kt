/*
 * Activation request body; the same password is then used to log in.
 */
package com.telrero.keybreeze.director

internal class UserActivate(val email: String, val token: String, val password: String)
