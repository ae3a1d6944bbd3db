/*
 * Builds one shared Retrofit setup for the fee portal API: an OkHttp client with 30-second
 * connect, read and write timeouts and request-line logging, a Gson converter, and an ApiService
 * created lazily on first use.
 */
package com.valbeno.parent.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The base URL can be replaced at startup through the eyp.base_url system property; Retrofit
     * rejects a base URL that does not end with a slash.
     */
    private val BASE_URL = System.getProperty("eyp.base_url", "https://school-portal.example/fees/")

    // Bodies and headers carry passwords and auth tokens, so only request lines are logged
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: ApiService by lazy { retrofit.create(ApiService::class.java) }
}
