/*
 * Builds a Retrofit client for a single form-encoded login request whose response body arrives as
 * a raw string. Callers get the interface from provideApi and then enqueue or execute the returned
 * Call themselves.
 */
package com.taltero.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiDescription {
    /**
     * Sends email and password as form fields. The relative path resolves against the base URL,
     * which Retrofit only accepts when it ends with a slash.
     */
    @FormUrlEncoded
    @POST("login")
    fun auth(@Field("email") email: String, @Field("password") password: String): Call<String>
}

fun provideApi(): ApiDescription {
    val retrofitBuilder = Retrofit.Builder()

    val clientBuilder = OkHttpClient.Builder()

    // Only request/response lines are logged so credentials and tokens stay out of the log
    val logging = HttpLoggingInterceptor()
    logging.level = HttpLoggingInterceptor.Level.BASIC

    // A JVM system property can override the base URL, falling back to the built-in default. The
    // scalars converter yields the body as the String in Call<String>.
    return retrofitBuilder
        .client(clientBuilder.addInterceptor(logging).build())
        .baseUrl(System.getProperty("taltero.authUrl", "https://app.voltline.example/auth/"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .build().create(ApiDescription::class.java)
}
