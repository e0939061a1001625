/*
 * Verification request body, pairing the account email with its token.
 */
package com.telrero.keybreeze.director

internal class UserVerify(val email: String, val token: String)
