/*
 * Shared sign-in helpers. verifierAbonnement runs produitAbonnementActif on the IO dispatcher,
 * which chains blocking calls for the product list, the customer list and that customer's active
 * subscriptions; a null at any step means no subscription. Success opens MainActivity in a new
 * task. lireFichierCarte walks the card file's length-prefixed blocks and saves the identification
 * into the app user and Realm. dialogMultiUtilisateurs guards nouvelUtilisateur, which wipes the
 * previous user's local data before saving the new one.
 */
package fr.lorverio.qthdriver.screens.auth

import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.auth0.android.authentication.AuthenticationException
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.models.stripe.ResponseGetProductsAndPrice
import fr.lorverio.qthdriver.network.StradaApi
import fr.lorverio.qthdriver.network.StripeApiFactory
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.paiement.Utils
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import fr.lorverio.qthdriver.utils.cardlib.BinaryReader
import fr.lorverio.qthdriver.utils.cardlib.DataParsing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.Calendar

// The steps the three sign-in screens share: subscription check, card file reload, multi-user dialog,
// failed profile request.

/**
 * The subscription check of ProfilFragment (product and price, the customer whose metadata userId
 * is the e-mail, its active subscriptions). Its answer is shown, then MainActivity opens; a
 * failure is shown and the user stays on the sign-in screen. seSouvenir null leaves "remember me".
 */
internal fun verifierAbonnement(activity: AppCompatActivity, stradaApi: StradaApi, email: String, loader: Loader, seSouvenir: Boolean?) {
    activity.lifecycleScope.launch(Dispatchers.Main) {
        try {
            // Only the product name reaches the UI; a null from any step shows the free-plan
            // string and still counts as a successful sign-in.
            val abonnement = withContext(Dispatchers.IO) { produitAbonnementActif(stradaApi, email)?.name }
            Toast.makeText(activity, abonnement ?: activity.getString(R.string.Abonnement_Gratuit), Toast.LENGTH_LONG).show()
            // The logged-in flag and remember-me are written only on this success path; the catch
            // leaves both unchanged.
            SharedPreferencesUtils.setLoggedIn(true)
            seSouvenir?.let { SharedPreferencesUtils.setSeSouvenirDeMoi(it) }
            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK leaves MainActivity alone in a new task, so Back cannot
            // return to the sign-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            loader.dismiss()
            activity.finish()
        } catch (e: Exception) {
            loader.dismiss()
            // Every failure shows the same connection message, including the non-200 code thrown
            // by corps; the exception text is not shown.
            Toast.makeText(activity, activity.getString(R.string.verifier_votre_connexion_internet_et_réessayer), Toast.LENGTH_LONG).show()
        }
    }
}

/** A failed profile request after the sign-in: the loader goes and the reason shows. */
internal fun echecProfil(activity: AppCompatActivity, loader: Loader, error: AuthenticationException?) {
    activity.runOnUiThread {
        loader.dismiss()
        // A null error takes the else branch and gives a null message.
        val message = if (error?.isNetworkError == true) activity.getString(R.string.verifier_votre_connexion_internet_et_réessayer) else error?.description
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * The product of the user's active subscription, null when there is none; an answer other than
 * 200 throws. Blocks: call it off the main thread.
 */
internal fun produitAbonnementActif(stradaApi: StradaApi, email: String): ResponseGetProductsAndPrice? {
    val stripeApi = StripeApiFactory().create()
    val cle = "Bearer ${Utils.stripeSecretKey}"
    val produit = stradaApi.getStripeProductsList().execute().corps()?.firstOrNull() ?: return null
    val priceId = produit.prices?.firstOrNull()?.id ?: return null
    // Customers are fetched as one list and matched here: the first whose metadata userId, as a
    // string, equals the e-mail is used. With two customers tagged with the same e-mail, only the
    // earlier one is checked.
    val client = stripeApi.getAllCustomers(cle).execute().corps()?.data
        ?.firstOrNull { it.metadata?.get("userId")?.toString() == email } ?: return null
    val actifs = stripeApi.getSubscritionsActiveByCustomer("active", priceId, client.id!!, cle).execute().corps()?.data
    return if (actifs.isNullOrEmpty()) null else produit
}

/**
 * Returns the body only for exactly 200; any other code, even 201, throws an Exception whose
 * message is the code, e.g. 401 gives the message 401.
 */
private fun <T> Response<T>.corps(): T? = if (code() == 200) body() else throw Exception(code().toString())

/**
 * Takes the card file back in (the blocks DataCard writes: file id, appendix byte, 2-byte length,
 * data) and restores what the main screens show from its identification: holder name, card
 * number, birth date.
 */
internal fun lireFichierCarte(bytes: ByteArray) {
    // Each block is a 5-byte header (big-endian 2-byte file id, appendix byte, big-endian 2-byte
    // length) followed by that many data bytes; i points at the current header.
    var i = 0
    while (i + 5 <= bytes.size) {
        val fileId = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
        val appendix = bytes[i + 2].toInt()
        // Masking undoes sign extension: header bytes 0x01 and 0xF4 give 256 + 244 = 500 bytes of
        // data.
        val longueur = ((bytes[i + 3].toInt() and 0xFF) shl 8) or (bytes[i + 4].toInt() and 0xFF)
        val data = bytes.copyOfRange(i + 5, minOf(i + 5 + longueur, bytes.size))
        // i moves by the declared length, not the copied size, so after a block cut short by the
        // end of the array the loop stops.
        i += 5 + longueur
        if (fileId != 0x0520 || appendix != 0) continue
        val identification = DataParsing.ReadIdentification(BinaryReader(data))
        val nom = identification.driverCardHolderIdentification.cardHolderName
        val app = StradaApp.getInstance()!!
        // The name is stored as surname;first name. A later matching block would overwrite this
        // save, so the last one wins.
        app.saveUser(app.user.copy(name = "${nom.holderSurname};${nom.holderFirstName}",
            cardNumber = identification.cardIdentification.cardNumber.driverIdentification,
            date = identification.driverCardHolderIdentification.cardHolderBirthDate))
        RealmManager.saveCardIdentification(identification.cardIdentification)
    }
}

/**
 * Someone else signed in on this phone before: continuer runs when the user accepts to replace
 * that user's local data, otherwise the dialog just closes.
 */
internal fun dialogMultiUtilisateurs(activity: AppCompatActivity, continuer: () -> Unit) {
    val dialog = Dialog(activity)
    dialog.setContentView(R.layout.dialog_multi_users)
    // Not cancelable, so only the two buttons close it.
    dialog.setCancelable(false)
    dialog.findViewById<Button>(R.id.btnContinuer).setOnClickListener {
        dialog.dismiss()
        continuer()
    }
    dialog.findViewById<Button>(R.id.btnAnnuler).setOnClickListener(DismissClickListener(dialog))
    dialog.show()
}

/** The local data of the previous user are dropped and this one is saved, as on a first sign-in. */
internal fun nouvelUtilisateur(user: User, loginId: String?) {
    // Order matters: Realm and the stored user are cleared first, so the save below leaves the new
    // user as the only one, with the login time in epoch milliseconds.
    RealmManager.clear()
    StradaApp.getInstance()?.clearUser()
    SharedPreferencesUtils.setSCANNEDInFirstTime(false)
    StradaApp.getInstance()!!.saveUser(user)
    RealmManager.saveLoginHistory(LoginHistory(loginId, Calendar.getInstance().timeInMillis))
}
