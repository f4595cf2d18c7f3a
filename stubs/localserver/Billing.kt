// Billing part of the local server (see LocalServer.kt): small replacement for the subscription
// backend (StradaApi, api/la/Stripe/...) and for Stripe's REST API (StripeApi, and the calls of the
// Stripe SDK stand-in in stubs/com/stripe), which can't be had here. It keeps products and prices
// (one product with a monthly price), customers, card tokens, payment methods, subscriptions,
// invoices and payment intents, and answers from them. It answers unpaid: a payment intent is
// confirmed, and a subscription becomes active, only for a user that a test's own call set paid
// (setPaid).
package localserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Calendar

class Billing {

    private val paid = HashSet<String>()
    private val products = ArrayList<JsonObject>()
    private val prices = ArrayList<JsonObject>()
    private val customers = LinkedHashMap<String, JsonObject>()
    private val paymentMethods = HashMap<String, JsonObject>()
    private val subscriptions = LinkedHashMap<String, JsonObject>()
    private val invoices = HashMap<String, JsonObject>()
    private val paymentIntents = HashMap<String, JsonObject>()
    private var lastId = 0

    init {
        products.add(obj("id" to "prod_premium", "object" to "product", "name" to "Abonnement Premium", "active" to true,
            "description" to "Vos documents et vos activités dans le cloud"))
        prices.add(obj("id" to "price_premium_mensuel", "object" to "price", "product" to "prod_premium", "active" to true,
            "currency" to "eur", "type" to "recurring", "unit_amount" to 999,
            "recurring" to obj("interval" to "month", "interval_count" to 1)))
    }

    /** Answers a billing request, or null when the path is not a billing one. */
    fun handle(x: Exchange): Reply? = synchronized(this) {
        val path = x.path.trim('/').split("/")
        when {
            path.take(3) == listOf("api", "la", "Stripe") -> backend(x, path.drop(3).joinToString("/"))
            path.firstOrNull() == "v1" -> stripe(x, path.drop(1))
            else -> null
        }
    }

    /**
     * From now on that user's payments succeed; a user who never subscribed gets an active
     * subscription (and a customer whose metadata userId is the email) for the subscriber checks.
     */
    fun setPaid(email: String): Unit = synchronized(this) {
        paid.add(email)
        if (subscriptions.values.none { ownerOf(it["customer"].asString) == email }) {
            val customer = customerOf(email) ?: createCustomer(email.substringBefore("@"), email, email, "", "")
            val subscription = createSubscription(customer, prices[0])
            pay(paymentIntents.getValue(invoices.getValue(subscription["latest_invoice"].asString)["payment_intent"].asString))
        }
    }

    // The subscription backend: JSON bodies, ids answered as JSON strings
    private fun backend(x: Exchange, action: String): Reply = when ("${x.method} $action") {
        "GET GetStripeProductsList" -> Reply(200, JsonArray().apply {
            products.forEach { product ->
                add(obj("id" to product["id"], "name" to product["name"], "active" to product["active"],
                    "description" to product["description"], "prices" to JsonArray().apply {
                        prices.filter { it["product"] == product["id"] }.forEach {
                            add(obj("id" to it["id"], "active" to it["active"], "currency" to it["currency"],
                                "productId" to it["product"], "type" to it["type"], "unitAmount" to it["unit_amount"],
                                "recurring" to obj("interval" to it["recurring"].asJsonObject["interval"],
                                    "intervalCount" to it["recurring"].asJsonObject["interval_count"])))
                        }
                    }))
            }
        }.toString())
        "POST CreateStripeCustomer" -> {
            val body = JsonParser.parseString(x.text()).asJsonObject
            fun field(name: String) = body[name]?.takeIf { !it.isJsonNull }?.asString ?: ""
            if (field("email").isEmpty() || field("userId").isEmpty()) Reply(400, error("email and userId are required"))
            else Reply(200, Gson().toJson(createCustomer(field("name"), field("email"), field("userId"), field("country"), field("countryCode"))["id"].asString))
        }
        "POST CreateStripeSubscription" -> {
            val body = JsonParser.parseString(x.text()).asJsonObject
            val customer = customers[body["customerId"]?.asString]
            val price = prices.firstOrNull { it["id"].asString == body["priceId"]?.asString }
            if (customer == null || price == null) Reply(404, error("No such customer or price"))
            else Reply(200, Gson().toJson(createSubscription(customer, price)["id"].asString))
        }
        else -> Reply(404)
    }

    // Stripe's REST API: form bodies, Stripe's JSON objects and errors
    private fun stripe(x: Exchange, path: List<String>): Reply {
        // No API key is checked here, where Stripe answers 401 to a request without one.
        val form = x.form()
        val found = when (path[0]) {
            "customers" -> customers
            "payment_methods" -> paymentMethods
            "subscriptions" -> subscriptions
            "invoices" -> invoices
            "payment_intents" -> paymentIntents
            else -> emptyMap()
        }
        val item = path.getOrNull(1)?.let { found[it] ?: return Reply(404, error("No such ${path[0]}: '$it'", "resource_missing")) }
        // e.g. "POST payment_methods/{id}/attach"
        val route = (listOf(path[0]) + (if (item != null) listOf("{id}") else emptyList()) + path.drop(2)).joinToString("/")
        // Query filters such as a customer's email are ignored; for subscriptions Stripe leaves
        // out canceled ones by default and takes status=all, while here status must match exactly,
        // so all matches nothing; expand[] is never honoured, so linked objects stay ids where
        // Stripe would embed them.
        return when ("${x.method} $route") {
            "GET customers" -> list(customers.values)
            "POST customers/{id}" -> {
                val pm = form["invoice_settings[default_payment_method]"]
                // Only the default payment method is read; Stripe also updates the other customer
                // fields the form sends.
                if (pm != null && paymentMethods[pm]?.get("customer")?.takeIf { !it.isJsonNull }?.asString != item!!["id"].asString)
                    Reply(400, error("The payment method must be attached to the customer"))
                else {
                    pm?.let { item!!.add("invoice_settings", obj("default_payment_method" to it)) }
                    Reply(200, item.toString())
                }
            }
            "POST tokens" -> card(form) { obj("id" to newId("tok"), "object" to "token", "type" to "card", "card" to it) }
            "POST payment_methods" -> card(form) { createPaymentMethod(it) }
            "POST payment_methods/{id}/attach" -> {
                val customer = customers[form["customer"]] ?: return Reply(404, error("No such customer: '${form["customer"]}'", "resource_missing"))
                // Moves a payment method already attached to another customer, where Stripe
                // refuses it with an error.
                item!!.addProperty("customer", customer["id"].asString)
                Reply(200, item.toString())
            }
            "GET subscriptions" -> list(subscriptions.values.filter { s ->
                (x.query["status"]?.let { s["status"].asString == it } ?: true) &&
                    (x.query["customer"]?.let { s["customer"].asString == it } ?: true) &&
                    (x.query["price"]?.let { s["items"].asJsonObject["data"].asJsonArray.any { i -> i.asJsonObject["price"].asJsonObject["id"].asString == it } } ?: true)
            })
            "POST subscriptions/{id}" -> {
                // Only cancel_at_period_end=true is applied; false leaves a pending cancellation
                // in place, which Stripe would lift.
                if (form["cancel_at_period_end"] == "true") {
                    item!!.addProperty("cancel_at_period_end", true)
                    item.add("cancel_at", item["current_period_end"])
                }
                Reply(200, item!!.toString())
            }
            "GET subscriptions/{id}", "GET invoices/{id}", "GET payment_intents/{id}" -> Reply(200, item!!.toString())
            "POST payment_intents/{id}/confirm" -> confirm(item!!, form)
            else -> Reply(404, error("Unrecognized request URL (${x.method}: ${x.path})", "resource_missing"))
        }
    }

    /** The form's card, made into an object by make, or a decline when its number is invalid. */
    private fun card(form: Map<String, String>, make: (JsonObject) -> JsonObject): Reply {
        val number = form["card[number]"] ?: ""
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { d -> if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d } }.sum()
        // Only the number is checked; Stripe also declines bad expiry dates and CVCs.
        if (!number.matches(Regex("\\d{13,19}")) || luhn % 10 != 0)
            return Reply(402, error("Votre numéro de carte est incorrect.", "incorrect_number", "card_error"))
        val card = obj("last4" to number.takeLast(4), "exp_month" to (form["card[exp_month]"]?.toIntOrNull() ?: 0),
            "exp_year" to (form["card[exp_year]"]?.toIntOrNull() ?: 0))
        return Reply(200, make(card).toString())
    }

    /** Confirms a payment intent: it succeeds only when its customer's user is set paid. */
    private fun confirm(intent: JsonObject, form: Map<String, String>): Reply {
        // The client secret is always required, where Stripe lets a secret-key request confirm
        // without it.
        if (form["client_secret"] != intent["client_secret"].asString) return Reply(400, error("Invalid client secret"))
        if (intent["status"].asString == "succeeded") return Reply(400, error("This PaymentIntent has already succeeded", "payment_intent_unexpected_state"))
        form["payment_method"]?.let { pm ->
            if (pm !in paymentMethods) return Reply(404, error("No such PaymentMethod: '$pm'", "resource_missing"))
            intent.addProperty("payment_method", pm)
        }
        if (intent["payment_method"].isJsonNull) return Reply(400, error("You must provide a payment method", "payment_intent_unexpected_state"))
        if (ownerOf(intent["customer"].asString) in paid) {
            pay(intent)
            return Reply(200, intent.toString())
        }
        val decline = obj("type" to "card_error", "code" to "card_declined", "message" to "Votre carte a été refusée.")
        intent.addProperty("status", "requires_payment_method")
        intent.add("last_payment_error", decline)
        return Reply(402, JsonObject().apply { add("error", decline.deepCopy().apply { add("payment_intent", intent) }) }.toString())
    }

    /** The payment intent succeeds; its invoice is paid and its subscription active. */
    private fun pay(intent: JsonObject) {
        intent.addProperty("status", "succeeded")
        intent.add("last_payment_error", JsonNull.INSTANCE)
        val invoice = invoices.getValue(intent["invoice"].asString)
        invoice.addProperty("status", "paid")
        invoice.addProperty("paid", true)
        invoice.add("amount_paid", invoice["amount_due"])
        subscriptions.getValue(invoice["subscription"].asString).addProperty("status", "active")
    }

    private fun createCustomer(name: String, email: String, userId: String, country: String, countryCode: String) =
        obj("id" to newId("cus"), "object" to "customer", "name" to name, "email" to email, "created" to now(),
            "address" to obj("line1" to country, "country" to countryCode), "metadata" to obj("userId" to userId),
            "invoice_settings" to obj("default_payment_method" to null)).also { customers[it["id"].asString] = it }

    private fun createPaymentMethod(card: JsonObject) =
        obj("id" to newId("pm"), "object" to "payment_method", "type" to "card", "card" to card, "customer" to null)
            .also { paymentMethods[it["id"].asString] = it }

    /** An incomplete subscription with its open invoice and the payment intent that is to pay it. */
    private fun createSubscription(customer: JsonObject, price: JsonObject): JsonObject {
        val start = Calendar.getInstance()
        val end = (start.clone() as Calendar).apply { add(Calendar.MONTH, 1) }
        // A new subscription always starts incomplete with its intent at requires_confirmation,
        // even when the customer has a default payment method, where Stripe tries the charge at
        // once under charge_automatically.
        val subscription = obj("id" to newId("sub"), "object" to "subscription", "customer" to customer["id"], "status" to "incomplete",
            "created" to start.timeInMillis / 1000, "start_date" to start.timeInMillis / 1000,
            "current_period_start" to start.timeInMillis / 1000, "current_period_end" to end.timeInMillis / 1000,
            "cancel_at_period_end" to false, "cancel_at" to null, "collection_method" to "charge_automatically")
        val id = subscription["id"].asString
        subscription.add("items", obj("object" to "list", "data" to JsonArray().apply {
            add(obj("id" to newId("si"), "object" to "subscription_item", "price" to price, "quantity" to 1, "subscription" to id))
        }))
        val invoice = obj("id" to newId("in"), "object" to "invoice", "customer" to customer["id"], "subscription" to id,
            "status" to "open", "paid" to false, "amount_due" to price["unit_amount"], "amount_paid" to 0,
            "currency" to price["currency"], "customer_email" to customer["email"], "customer_name" to customer["name"])
        val intentId = newId("pi")
        val intent = obj("id" to intentId, "object" to "payment_intent", "amount" to price["unit_amount"], "currency" to price["currency"],
            "customer" to customer["id"], "invoice" to invoice["id"], "status" to "requires_confirmation",
            "client_secret" to "${intentId}_secret_${System.nanoTime()}",
            "payment_method" to customer["invoice_settings"].asJsonObject["default_payment_method"], "last_payment_error" to null)
        invoice.addProperty("payment_intent", intentId)
        subscription.add("latest_invoice", invoice["id"])
        subscriptions[id] = subscription
        invoices[invoice["id"].asString] = invoice
        paymentIntents[intentId] = intent
        return subscription
    }

    private fun customerOf(email: String) = customers.values.firstOrNull { ownerOf(it["id"].asString) == email }

    /** The user a customer belongs to: its metadata userId (the app's e-mail). */
    private fun ownerOf(customerId: String) = customers[customerId]?.get("metadata")?.asJsonObject?.get("userId")?.asString

    /**
     * Ids are sequential over one shared counter, such as cus_1 then pm_2; Stripe's are random.
     */
    private fun newId(prefix: String) = "${prefix}_${++lastId}"

    private fun now() = System.currentTimeMillis() / 1000

    /**
     * has_more is always false and there is no url field, where Stripe's lists page by limit, 10
     * by default.
     */
    private fun list(items: Collection<JsonObject>) =
        Reply(200, obj("object" to "list", "data" to JsonArray().apply { items.forEach { add(it) } }, "has_more" to false).toString())

    private fun error(message: String, code: String? = null, type: String = "invalid_request_error") =
        JsonObject().apply { add("error", obj("type" to type, "code" to code, "message" to message)) }.toString()

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
        fields.forEach { (k, v) ->
            when (v) {
                null -> add(k, JsonNull.INSTANCE)
                is com.google.gson.JsonElement -> add(k, v)
                is String -> addProperty(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> throw IllegalArgumentException(k)
            }
        }
    }
}
