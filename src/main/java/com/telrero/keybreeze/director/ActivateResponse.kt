/*
 * Reply to account activation; only status and errors are read.
 */
package com.telrero.keybreeze.director

internal class ActivateResponse(override val status: String, override val errors: List<String>?): APIResponse
