/*
 * Redirects API requests at runtime through an OkHttp interceptor that reads baseUrl on each
 * request.
 */
package fr.lorverio.qthdriver.network

import okhttp3.HttpUrl
import okhttp3.Interceptor

/**
 * Where the API clients send their requests. Empty (the default): each client keeps the host it
 * names. Set (tests, the start): every request goes to this base, its path and query kept.
 */
object ServerSetting {
    @Volatile
    var baseUrl: String = ""

    /** Added to each API client's OkHttpClient.Builder. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        val base = HttpUrl.parse(baseUrl)
        // If baseUrl does not parse, the request goes out unchanged; otherwise only its scheme,
        // host and port are used, and any path it has is ignored.
        if (base == null) chain.proceed(request)
        else chain.proceed(request.newBuilder()
            .url(request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
            .build())
    }
}
