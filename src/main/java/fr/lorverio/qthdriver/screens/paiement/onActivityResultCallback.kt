/*
 * Turns Stripe's payment result into the screen's end state. onSuccess only means a result came
 * back, and the intent's status still decides the outcome. Only Succeeded clears the blur and the
 * loading dialog, shows the success dialog and calls sendSetupAbonnementReceiver. Any other status
 * goes to finPaiement with the payment error's message, or the status code when there is no
 * message. onError shows the exception's message.
 */
package fr.lorverio.qthdriver.screens.paiement

import android.widget.Button
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.StripeIntent
import fr.lorverio.qthdriver.R
import kotlinx.android.synthetic.main.activity_paiement.blurView

/**
 * The payment's outcome: paid, the success dialog shows (its button closes the screen) and the
 * screens that show the subscription are told; otherwise the user stays unsubscribed and is told why.
 */
fun onActivityResultCallback(activity: PaiementActivity): ApiResultCallback<PaymentIntentResult> =
    object : ApiResultCallback<PaymentIntentResult> {
        override fun onSuccess(result: PaymentIntentResult) {
            val intent = result.intent
            if (intent.status == StripeIntent.Status.Succeeded) {
                activity.blurView.setBlurEnabled(false)
                activity.dialogLoading.dismiss()
                activity.dialogPaiementEffectue.show()
                activity.dialogPaiementEffectue.findViewById<Button>(R.id.btnOk).setOnClickListener {
                    activity.dialogPaiementEffectue.dismiss()
                    activity.finish()
                }
                activity.sendSetupAbonnementReceiver()
            } else {
                finPaiement(activity, activity.resources.getString(R.string.paiement_refuse, intent.lastPaymentError?.message ?: intent.status?.code))
            }
        }

        override fun onError(e: Exception) {
            finPaiement(activity, e.message)
        }
    }
