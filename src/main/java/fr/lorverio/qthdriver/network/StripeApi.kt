/*
 * Describes calls made directly to the Stripe REST API for customers, payment methods, products
 * and prices, invoices, payment intents and subscriptions. Every method takes the full
 * Authorization header value and sends it unchanged, so the caller must supply the key in the form
 * Stripe expects. POST bodies are form-encoded, and bracketed field names such as items[0][price]
 * or metadata[driverId] follow Stripe's nested-parameter syntax.
 */
package fr.lorverio.qthdriver.network

import fr.lorverio.qthdriver.models.stripe.Customer
import fr.lorverio.qthdriver.models.stripe.Invoice
import fr.lorverio.qthdriver.models.stripe.PaiementIntent
import fr.lorverio.qthdriver.models.stripe.ResponseGetCustomers
import fr.lorverio.qthdriver.models.stripe.ResponseGetPrices
import fr.lorverio.qthdriver.models.stripe.ResponseGetProducts
import fr.lorverio.qthdriver.models.stripe.ResponseGetSubscriptions
import fr.lorverio.qthdriver.models.stripe.Subscription
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StripeApi {

    //Customers
    @GET("customers")
    fun getAllCustomers(@Header("Authorization") token: String): Call<ResponseGetCustomers>

    @GET("customers")
    fun getCustomersByEmail(@Query("email") email: String, @Header("Authorization") token: String): Call<ResponseGetCustomers>

    /**
     * The country argument is sent as address[line1] and countryCode as address[country]. Kotlin
     * callers that omit preferredLocales send fr as the first preferred locale.
     */
    @FormUrlEncoded
    @POST("customers")
    fun createCustomer(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("description") description: String,
        @Field("address[line1]") country: String,
        @Field("address[country]") countryCode: String,
        @Field("preferred_locales[0]") preferredLocales: String = "fr",
        @Field("metadata[driverId]") driverId: String,
        @Header("Authorization") token: String
    ): Call<Customer>

    /**
     * Posting to a customer's path updates that customer. Here only
     * invoice_settings.default_payment_method changes, and Stripe accepts only a payment method
     * already attached to the customer, for example through attachPaymentMethodToCustomer.
     */
    @FormUrlEncoded
    @POST("customers/{customer_id}")
    fun setDefaultPaymentMethodToCustomer(
        @Path("customer_id") customerId: String,
        @Field("invoice_settings[default_payment_method]") paymentMethodId: String,
        @Header("Authorization") token: String
    ): Call<ResponseBody>

    //Payment methods

    @FormUrlEncoded
    @POST("payment_methods/{payment_method_id}/attach")
    fun attachPaymentMethodToCustomer(
        @Path("payment_method_id") paymentMethodId: String,
        @Field("customer") customerId: String,
        @Header("Authorization") token: String
    ): Call<ResponseBody>

    //Product

    @GET("products")
    fun getProducts(@Header("Authorization") token: String): Call<ResponseGetProducts>

    @GET("prices")
    fun getPrices(@Query("product") product: String, @Header("Authorization") token: String): Call<ResponseGetPrices>

    //Invoice

    @GET("invoices/{invoice_id}")
    fun getInvoiceById(@Path("invoice_id") invoiceId: String, @Header("Authorization") token: String): Call<Invoice>

    @GET("payment_intents/{payment_intent_id}")
    fun getPaiementIntentById(@Path("payment_intent_id") paymentIntentId: String, @Header("Authorization") token: String): Call<PaiementIntent>

    // Subscriptions

    @GET("subscriptions/{subscription_id}")
    fun getSubscritionById(@Path("subscription_id") subscriptionId: String, @Header("Authorization") token: String): Call<Subscription>

    /**
     * All three filters are query values supplied by the caller, so the status, for example
     * active, comes from the call site rather than from this method.
     */
    @GET("subscriptions")
    fun getSubscritionsActiveByCustomer(@Query("status") status: String, @Query("price") price: String, @Query("customer") customer: String, @Header("Authorization") token: String): Call<ResponseGetSubscriptions>


    /**
     * Creates a subscription with a single item, whose price id goes in items[0][price].
     */
    @FormUrlEncoded
    @POST("subscriptions")
    fun createSubscription(
        @Field("customer") customer: String,
        @Field("items[0][price]") price: String,
        @Header("Authorization") token: String
    ): Call<Subscription>

    /**
     * The Boolean is form-encoded as true or false. With true, Stripe keeps the subscription
     * running until the current period ends.
     */
    @FormUrlEncoded
    @POST("subscriptions/{subscription_id}")
    fun annulerAbonnement(
        @Path("subscription_id") subscriptionId: String,
        @Field("cancel_at_period_end") cancelAtPeriodEnd: Boolean,
        @Header("Authorization") token: String
    ): Call<Subscription>

}
