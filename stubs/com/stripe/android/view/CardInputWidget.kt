// Stand-in for the Stripe Android SDK's card widget (a billing service, not rebuilt): a plain form of
// three fields, card number, expiry (MM/AA) and CVC, with the checks the payment screen calls.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.CardParams
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

/**
 * Unlike Stripe's widget, it shows no card brand icon and no red error text on invalid fields.
 */
class CardInputWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val cardNumber = field("Numéro de carte", 3f, InputType.TYPE_CLASS_NUMBER)
    /**
     * The user types the slash here; Stripe's expiry field inserts it on its own.
     */
    private val expiry = field("MM/AA", 1.5f, InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE)
    private val cvc = field("CVC", 1f, InputType.TYPE_CLASS_NUMBER)

    init {
        orientation = HORIZONTAL
    }

    private fun field(hint: String, weight: Float, type: Int) = EditText(context).also {
        it.hint = hint
        it.inputType = type
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    /**
     * Digits are kept as given, with no grouping by four as Stripe's number field does.
     */
    fun setCardNumber(number: String?) = cardNumber.setText(number)

    fun setExpiryDate(month: Int, year: Int) = expiry.setText("%02d/%02d".format(month, year % 100))

    fun setCvcCode(code: String?) = cvc.setText(code)

    private val number get() = cardNumber.text.toString().filter { it.isDigit() }

    /** 13 to 19 digits that pass the Luhn check. */
    fun validateCardNumber(): Boolean {
        val digits = number
        if (digits.length !in 13..19 || cardNumber.text.any { !it.isDigit() && it != ' ' }) return false
        val sum = digits.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    /** Month and year of the expiry, or null when it is not MM/AA. */
    private fun expiryDate(): Pair<Int, Int>? {
        val match = Regex("""(\d{2})/(\d{2})""").matchEntire(expiry.text.toString().trim()) ?: return null
        val month = match.groupValues[1].toInt()
        return if (month in 1..12) month to 2000 + match.groupValues[2].toInt() else null
    }

    /** A valid month not before the current one. */
    fun validateDateExpiration(): Boolean {
        val (month, year) = expiryDate() ?: return false
        val now = Calendar.getInstance()
        return year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }

    fun validateCvc(): Boolean = cvc.text.toString().matches(Regex("""\d{3,4}"""))

    private val isValid get() = validateCardNumber() && validateDateExpiration() && validateCvc()

    /** The card, null while a field is invalid. */
    val cardParams: CardParams?
        get() = if (isValid) expiryDate()!!.let { CardParams(number, it.first, it.second, cvc.text.toString()) } else null

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() = if (isValid) expiryDate()!!.let {
            PaymentMethodCreateParams.create(
                PaymentMethodCreateParams.Card.Builder().setNumber(number).setExpiryMonth(it.first)
                    .setExpiryYear(it.second).setCvc(cvc.text.toString()).build()
            )
        } else null
}
