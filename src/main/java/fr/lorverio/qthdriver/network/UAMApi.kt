/*
 * Declares suspend calls that read and update driver profiles and photos, plus a companion factory
 * that builds the proxy. Each call takes the Authorization header value from the caller and
 * returns a Retrofit Response, so HTTP errors come back as unsuccessful responses for the caller
 * to check rather than as exceptions. The factory's client allows 120 seconds for connect, read
 * and write, logs bodies with Authorization redacted, and applies ServerSetting.interceptor.
 */
package fr.lorverio.qthdriver.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import fr.lorverio.qthdriver.models.Item
import fr.lorverio.qthdriver.models.RequestUpdateProfileDriver
import fr.lorverio.qthdriver.models.ResponseGetListDrivers
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface UAMApi {

    @PUT("api/ua/v2/User/Update")
    suspend fun updateDriver(
        @Body requestUpdateProfileDriver: RequestUpdateProfileDriver,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    /**
     * The user is looked up by email within the given codeUniverse, and the phone lookup below is
     * scoped the same way.
     */
    @GET("api/ua/v2/User/GetByEmail")
    suspend fun getDriverByEmail(
        @Query("email") email: String,
        @Query("codeUniverse") codeUniverse: String,
        @Header("Authorization") token: String
    ): Response<Item>

    @GET("api/ua/v2/User/GetByPhone")
    suspend fun getDriverByPhone(
        @Query("phone") phone: String,
        @Query("codeUniverse") codeUniverse: String,
        @Header("Authorization") token: String
    ): Response<Item>


    @GET("api/ua/Driver")
    suspend fun getListDrivers(
        @Query("Search") search: String,
        @Header("Authorization") token: String
    ): Response<ResponseGetListDrivers>

    /**
     * The image part gets no name here, so it must carry its own name and filename in its headers.
     * UserId is sent as a separate form-data part under that name.
     */
    @Multipart
    @POST("api/ua/v2/User/Photo")
    suspend fun updateDriverPhoto(
        @Part image: MultipartBody.Part,
        @Part("UserId") userId: RequestBody,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    @HTTP(method = "DELETE", path = "api/ua/v2/User/Photo", hasBody = true)
    suspend fun deleteDriverPhoto(
        @Body jsonObject: JsonObject,
        @Header("Authorization") token: String
    ): Response<ResponseBody>

    companion object Factory {
        private const val TAG: String = "ServiceGenerator"
        const val BASE_URL = "https://api.backend.example/"

        fun create(): UAMApi {
            val gson: Gson = GsonBuilder().setLenient().create()

            val okHttpClientBuilder = OkHttpClient.Builder()
            okHttpClientBuilder.connectTimeout(120, TimeUnit.SECONDS)
            okHttpClientBuilder.readTimeout(120, TimeUnit.SECONDS)
            okHttpClientBuilder.writeTimeout(120, TimeUnit.SECONDS)
            okHttpClientBuilder.addInterceptor(httpLoggingInterceptor())
            okHttpClientBuilder.addInterceptor(ServerSetting.interceptor)

            // Retrofit asks converter factories in the order they were added, so Gson is tried
            // before Scalars for request bodies and responses.
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()

            return retrofit.create(UAMApi::class.java)
        }

        private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
            val httpLoggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                override fun log(message: String) {
                    Log.d(TAG, "log: http log: $message")
                }
            })
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            httpLoggingInterceptor.redactHeader("Authorization")
            return httpLoggingInterceptor
        }
    }

}
