/*
 * Declares calls to the backend's Stripe endpoints. They create a customer and a subscription,
 * each posting a Gson JsonObject as the JSON body, and fetch the list of products with their
 * prices.
 */
package fr.lorverio.qthdriver.network

import com.google.gson.JsonObject
import fr.lorverio.qthdriver.models.stripe.ResponseGetProductsAndPrice
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface StradaApi {

    @POST("api/la/Stripe/CreateStripeCustomer")
    fun createCustomer(
        @Body jsonObject: JsonObject
    ): Call<String>

    @GET("api/la/Stripe/GetStripeProductsList")
    fun getStripeProductsList(): Call<List<ResponseGetProductsAndPrice>>

    @POST("api/la/Stripe/CreateStripeSubscription")
    fun createAbonnement(
        @Body jsonObject: JsonObject
    ): Call<String>

}
