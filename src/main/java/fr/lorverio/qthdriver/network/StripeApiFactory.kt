/*
 * Builds a StripeApi proxy aimed at Stripe's v1 base URL. The client has a 15-second connect and
 * read timeout, two body-level loggers that both redact Authorization, ServerSetting.interceptor
 * and a lenient Gson converter.
 */
package fr.lorverio.qthdriver.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class StripeApiFactory {

    /**
     * The trailing slash lets relative paths resolve under v1, so customers becomes v1/customers;
     * without the slash, Retrofit rejects the base URL.
     */
    val backendUrl: String = "https://api.stripe.com/v1/"

    fun create(): StripeApi {
        val httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        // Redaction matters here because every StripeApi call puts the caller's key in the
        // Authorization header, and this application-level logger sees that header.
        httpLoggingInterceptor.redactHeader("Authorization")

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(httpLoggingInterceptor)
            .addNetworkInterceptor(httpLoggingInterceptor())
            .addInterceptor(ServerSetting.interceptor)
            .build()
        val gson: Gson = GsonBuilder().setLenient().create()

        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .baseUrl(backendUrl)
            .client(okHttpClient)
            .build()
            .create(StripeApi::class.java)
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Log.d("BackendApiFactory", "log: http log: $message")
            }
        })
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpLoggingInterceptor.redactHeader("Authorization")
        return httpLoggingInterceptor
    }

    private companion object {
        @Deprecated("")
        private const val TIMEOUT_SECONDS: Long = 15
    }

}
