/*
 * Declares the Retrofit calls to the app's own backend that create a Stripe ephemeral key, a
 * payment intent and a setup intent. Each call posts its map as form fields and returns the raw
 * response body for the caller to parse.
 */
package fr.lorverio.qthdriver.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface BackendApi {

    @FormUrlEncoded
    @POST("ephemeral_keys")
    fun createEphemeralKey(@FieldMap apiVersionMap: HashMap<String, String>): Call<ResponseBody>

    @FormUrlEncoded
    @POST("create_payment_intent")
    fun createPaymentIntent(
            @FieldMap params: Map<String, String>
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("create_setup_intent")
    fun createSetupIntent(
        @FieldMap params: Map<String, String>
    ): Call<ResponseBody>

}
