package com.telrero.keybreeze.ui

/**
 * Different types of validation that can be applied
 */
enum class ValidationType {
    /**
     * Reordering these constants changes their ordinals and comparison order.
     */
    EMAIL,
    CODE,
    PASSWORD,
    PASSWORD_CONFIRM
}
