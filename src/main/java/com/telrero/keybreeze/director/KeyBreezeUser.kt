/*
 * User built by login; name, phone and company may be absent.
 */
package com.telrero.keybreeze.director

data class KeyBreezeUser(
    var token: String,
    var id: String,
    val role: String,
    var name: String?,
    var phone: String?,
    var company: String?
)
