/*
 * Defines the status and errors fields every reply exposes, and a Call extension that runs the
 * request and resolves only when both HTTP and the status field report success.
 */
package com.telrero.keybreeze.director

import java.io.IOException

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task

import retrofit2.Call

interface APIResponse {
    val status: String
    val errors: List<String>?
}

// Runs the call in the background and rejects on an HTTP failure or a non-"success" status.
fun <T: APIResponse> Call<T>.executeAsyncAndValidate(): Promise<T, Exception> {
    return task {
        // execute() blocks, so it runs inside task, off the caller's thread.
        val response = execute()
        if (response.isSuccessful) {
            val body = response.body()
            if (body.status != "success") {
                if (body.errors != null)
                    // Server error messages are joined with ", " into one message.
                    throw APIException("Error: " + body.errors!!.joinToString())
                else
                    throw APIException("Error: " + body.status)
            }
            body
        } else {
            // HTTP failures reject with a plain IOException, while API-level failures reject with
            // APIException.
            throw IOException(
                "Retrofit call failed: " + response.code() +
                        " - " +
                        response.message() + "\n\n" + response.errorBody().string()
            )
        }
    }
}
