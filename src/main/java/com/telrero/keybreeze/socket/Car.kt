/*
 * Vehicle identity whose text form is "year make model", or empty when any of those three is null.
 */
package com.telrero.keybreeze.socket

data class Car(
    var make: String? = null,
    var model: String? = null,
    var year: String? = null,
    var vin: String = "",
) {
    override fun toString(): String {
        return if (make != null && model != null && year != null) "$year $make $model" else ""
    }
}
