/*
 * Login reply; every payload field is nullable, though login requires token, id and role.
 */
package com.telrero.keybreeze.director

internal class LoginResponse(
    override val status: String,
    override val errors: List<String>?,
    val id: String?,
    val role: String?,
    val token: String?,
    val company: String?,
    val name: String?,
    val phone: String?
): APIResponse
