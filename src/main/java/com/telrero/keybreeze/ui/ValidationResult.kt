/*
 * Pairs a validity flag with an error message.
 */
package com.telrero.keybreeze.ui

data class ValidationResult (
        val valid: Boolean,
        val error: String
)
