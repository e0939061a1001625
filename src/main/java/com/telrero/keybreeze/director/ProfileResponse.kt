/*
 * Reply to a profile update; only status and errors are read.
 */
package com.telrero.keybreeze.director

internal class ProfileResponse(override val status: String, override val errors: List<String>?): APIResponse
