/*
 * Retrofit interface with one POST endpoint per account action. Each endpoint sends its request
 * object as the JSON body and returns a Call typed to the matching reply class.
 */
package com.telrero.keybreeze.director

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

@Suppress("UNUSED")
internal interface RestAPI {
    @POST("/app/account/verify")
    fun verify(@Body user: UserVerify): Call<VerifyResponse>

    @POST("/app/account/activate")
    fun activate(@Body user: UserActivate): Call<ActivateResponse>

    @POST("/app/account/login")
    fun login(@Body user: UserLogin): Call<LoginResponse>

    @POST("/app/account/update/profile")
    fun updateProfile(@Body user: UserProfile): Call<ProfileResponse>
}
