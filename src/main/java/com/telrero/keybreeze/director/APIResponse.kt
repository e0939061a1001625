package com.telrero.keybreeze.director

/**
 * Shared reply envelope: status equals "success" on success; errors may be null.
 */
interface APIResponse {
    val status: String
    val errors: List<String>?
}
