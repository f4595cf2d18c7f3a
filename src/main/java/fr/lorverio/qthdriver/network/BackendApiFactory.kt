/*
 * Builds a BackendApi proxy bound to a base URL, which is either passed in or read from Settings.
 * Each create() call assembles a fresh OkHttp client with timeouts, two body-level loggers and the
 * shared ServerSetting.interceptor. It then puts Retrofit with a lenient Gson converter on top of
 * that client.
 */
package fr.lorverio.qthdriver.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fr.lorverio.qthdriver.utils.Settings
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class BackendApiFactory(
    private val backendUrl: String
) {

    /**
     * The URL is read from Settings once, when the factory is built, so a later change to that
     * setting needs a new factory.
     */
    constructor(context: Context) : this(Settings(context).backendUrl)

    fun create(): BackendApi {
        val httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        // Application interceptors run in the order they are added, so the first logger records
        // each request before ServerSetting.interceptor handles it, while the network logger
        // records the request as sent on the wire. No write timeout is set, so OkHttp's default
        // applies.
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
            .create(BackendApi::class.java)
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Log.d("BackendApiFactory", "log: http log: $message")
            }
        })
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return httpLoggingInterceptor
    }

    private companion object {
        @Deprecated("")
        private const val TIMEOUT_SECONDS: Long = 60
    }

}
