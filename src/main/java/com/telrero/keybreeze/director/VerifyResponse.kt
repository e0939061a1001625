/*
 * Reply to verification; only status and errors are read before it is discarded.
 */
package com.telrero.keybreeze.director

internal class VerifyResponse(override val status: String, override val errors: List<String>?): APIResponse
