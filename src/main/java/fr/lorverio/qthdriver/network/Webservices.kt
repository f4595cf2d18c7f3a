/*
 * Declares a Retrofit HTTP API for uploading multipart files, fetching and deleting files by name,
 * looking up subscriptions by user, posting a registration body and reading a JSON card, and
 * builds its client. The Factory's create() assembles lenient Gson, an OkHttp client with timeouts
 * and two interceptors, and a Retrofit instance, then returns a generated proxy. Callers pass the
 * Authorization header value on every call. Most methods take a full URL through @Url, and only
 * two use paths relative to BASE_URL.
 */
package fr.lorverio.qthdriver.network

import android.util.Log

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import fr.lorverio.qthdriver.models.BodyInscription
import fr.lorverio.qthdriver.models.Json4Kotlin_Base
import fr.lorverio.qthdriver.models.abonement_odoo.RespenseGetActiveSubcriptions

import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface Webservices {

    /**
     * Each multipart method sends exactly one part, which the caller must build with its name,
     * file name and body already set.
     */
    @Multipart
    @POST
    suspend fun sendActivitie(@Url url: String, @Header("Authorization") token: String, @Part file: MultipartBody.Part): Response<ResponseBody>

    @Multipart
    @POST
    suspend fun suspendfileSending(@Url url: String, @Header("Authorization") token: String, @Part file: MultipartBody.Part): Response<ResponseBody>

    /**
     * Retrofit appends userId as a query parameter. With a Response return type, HTTP error
     * statuses come back as a Response to be checked, not as an exception.
     */
    @GET
    suspend fun getActiveStripeSubscriptionListByUserId(@Url url: String,@Header("Authorization") token: String,
                                                        @Query("userId") userId: String): Response<RespenseGetActiveSubcriptions>
    @GET
    suspend fun getActivitieFromCloud(@Url url: String, @Header("Authorization") token: String,
                                      @Query("fileName") fileName: String): Response<ResponseBody>

    /**
     * Returns a Call rather than suspending, so nothing is sent until the caller runs execute() or
     * enqueue().
     */
    @POST
    fun inscriptionUAM(@Url url: String,
                       @Body bodyInscription: BodyInscription,
                       @Header("Authorization") token: String ): Call<ResponseBody>

    @GET("strada.json")
    fun getCard(): Call<Json4Kotlin_Base>

    @POST("api/TachoFile")
    fun fileSending(@Body jsonObject: JsonObject,
                    @Header("Authorization") token: String ): Call<ResponseBody>

    /**
     * This is an overload of the JSON fileSending. Kotlin tells them apart by parameter types, and
     * this one posts a multipart part to a caller-supplied URL.
     */
    @Multipart
    @POST
    fun fileSending(@Url url: String, @Header("Authorization") token: String, @Part file: MultipartBody.Part): Call<ResponseBody>

    @GET
    fun getActivitieFromServer(@Url url: String, @Header("Authorization") token: String, @Query("fileName") fileName: String): Call<ResponseBody>

    @GET
    fun getActivitiesFromServer(@Url url: String, @Header("Authorization") token: String): Call<ResponseBody>

    @DELETE
    suspend fun deleteActivitiesFromServer(@Url url: String, @Header("Authorization") token: String,
                                                    @Query("fileName") fileName: String): Response<ResponseBody>

    @Multipart
    @POST
    suspend fun sendDocument(@Url url: String, @Header("Authorization") token: String,
                             @Part file: MultipartBody.Part): Response<ResponseBody>

    @GET
    suspend fun getDocumentFromServer(@Url url: String, @Header("Authorization") token: String,
                                       @Query("fileName") fileName: String): Response<ResponseBody>


    @DELETE
    suspend fun deleteDocumentFromServer(@Url url: String, @Header("Authorization") token: String,
                                      @Query("fileName") fileName: String): Response<ResponseBody>


    /**
     * A companion named Factory, so callers can write Webservices.create().
     */
    companion object Factory {
        private val TAG = "ServiceGenerator"

        val BASE_URL="https://tfdapi.dev.service.example/"
        fun create(): Webservices {
            val gson = GsonBuilder()
                    .setLenient()
                    .create()
            // Connect, read and write each get a 120 second timeout, long enough for large file
            // transfers.
            val httpClient = OkHttpClient.Builder()
            httpClient.connectTimeout(120, TimeUnit.SECONDS)
            httpClient.readTimeout(120, TimeUnit.SECONDS)
            httpClient.writeTimeout(120, TimeUnit.SECONDS)

            // OkHttp runs application interceptors in the order added, so the logger sees the
            // request before ServerSetting.interceptor handles it.
            httpClient.addInterceptor(httpLoggingInterceptor())
            httpClient.addInterceptor(ServerSetting.interceptor)

            // Retrofit asks converter factories in the order added, so Gson is tried before
            // scalars.
            val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL )
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(httpClient.build())
                    .build()
            return retrofit.create(Webservices::class.java)
        }

        private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
            val httpLoggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> Log.d(TAG, "log: http log: $message") })
            // BODY logs full request and response bodies, including uploaded file contents,
            // through Log.d.
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // Keep bearer tokens out of the log output
            httpLoggingInterceptor.redactHeader("Authorization")
            return httpLoggingInterceptor
        }

    }
}
