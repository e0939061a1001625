/*
 * Profile update body: email and password identify the account, and each *_update field is
 * optional.
 */
package com.telrero.keybreeze.director

internal class UserProfile(
    val email: String,
    val password: String,
    val name_update: String?,
    val email_update: String?,
    val phone_update: String?,
    val password_update: String?
)
