/*
 * Runs a Retrofit call synchronously inside a Kovenant task, turning its outcome into a promise.
 */
package com.telrero.keybreeze.extensions

import java.io.IOException
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import retrofit2.Call

fun <T> Call<T>.executeAsync(): Promise<T, Exception> =
  task {
      val response = execute()
      if (response.isSuccessful) {
          response.body()
      } else {
          // Non-2xx responses reject the promise with status and error body.
          throw IOException("Retrofit call failed: ${response.code()} - ${response.message()}\n\n${response.errorBody()!!.string()}")
      }
  }
