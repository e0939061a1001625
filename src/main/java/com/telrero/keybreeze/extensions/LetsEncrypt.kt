/*
 * Sets an OkHttp builder's TLS socket factory and trust manager from LetsEncrypt.
 */
package com.telrero.keybreeze.extensions

import com.telrero.keybreeze.utils.LetsEncrypt
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.allowLetsEncrypt(): OkHttpClient.Builder =
  sslSocketFactory(LetsEncrypt.sslContext.socketFactory, LetsEncrypt.trustManager)
