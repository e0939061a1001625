/*
 * Error raised when the server answers but reports a non-success status.
 */
package com.telrero.keybreeze.director

import java.io.IOException

class APIException(message: String): IOException(message)
