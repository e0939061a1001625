/*
 * Wraps the account endpoints in promise-returning calls. Each method builds a request body, sends
 * it through a Retrofit interface created once from the configured host with Moshi JSON
 * conversion, and checks the reply with executeAsyncAndValidate. Activation chains into login with
 * the same email and password, so a successful activation resolves with a logged-in user. Verify
 * and update discard their reply bodies and resolve with Unit.
 */
package com.telrero.keybreeze.director

import com.telrero.keybreeze.utils.Config

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.then

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object KeyBreezeAPI {
    private val retrofit = Retrofit.Builder()
        .baseUrl(Config.API_HOSTNAME)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    private val restAPI = retrofit.create(RestAPI::class.java)

    fun verify(email: String, token: String): Promise<Unit, Exception> {
        return restAPI.verify(
            UserVerify(email, token)
        ).executeAsyncAndValidate().then { Unit }
    }

    @Throws(Exception::class)
    fun activate(email: String, token: String, password: String): Promise<KeyBreezeUser, Exception> {
        return restAPI.activate(
            UserActivate(email, token, password)
        ).executeAsyncAndValidate().bind { login(email, password) }
    }

    fun login(email: String, password: String): Promise<KeyBreezeUser, Exception> {
        return restAPI.login(
            UserLogin(email, password)
        ).executeAsyncAndValidate().then {
            // The !! requires a successful login to carry token, id and role; a missing one throws
            // inside then and rejects the promise.
            KeyBreezeUser(it.token!!, it.id!!, it.role!!, it.name, it.phone, it.company)
         }
    }

    fun update(
        email: String,
        password: String,
        name_update: String?,
        email_update: String?,
        phone_update: String?,
        password_update: String?
    ): Promise<Unit, Exception> {
        // Null *_update fields are passed as given, and Moshi's default adapter leaves them out of
        // the JSON.
        return restAPI.updateProfile(
            UserProfile(email, password, name_update, email_update, phone_update, password_update)
        ).executeAsyncAndValidate().then { Unit }
    }
}
