package com.garsalio.tv.network

import com.garsalio.tv.Config
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * The one OkHttpClient that the playlist, guide and analytics requests share. When Config enables
 * HTTP auth, every request it sends carries the Basic credentials.
 */
object NetworkHelper {

    val basicAuthHeader: String? =
        if (Config.HTTP_AUTH_ENABLED) Credentials.basic(Config.HTTP_AUTH_USERNAME, Config.HTTP_AUTH_PASSWORD) else null

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(Config.CONNECT_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
        .readTimeout(Config.READ_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(basicAuthHeader?.let { request.newBuilder().header("Authorization", it).build() } ?: request)
        }
        .build()
}
