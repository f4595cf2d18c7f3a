package fr.lorverio.qthdriver.screens.document

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.auth0.android.authentication.storage.CredentialsManager

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.KeyBoardUtils

import java.util.UUID

/**
 * Save button of a new document for a subscriber: the form is checked and the files copied in,
 * then DocumentSaveCallback adds the document to the user's file in the document cloud.
 */
class DocumentSaveHandler(val activity: AjoutDocument) : View.OnClickListener {
    override fun onClick(v: View) {
        KeyBoardUtils.hideKeyboard(activity)
        if (!activity.formulaireValide()) return
        val idDoc = UUID.randomUUID().toString()
        val nom = activity.findViewById<EditText>(R.id.input_name).text.toString()
        val date = activity.findViewById<TextView>(R.id.input_date).text.toString()
        val rappel = activity.findViewById<Switch>(R.id.switch_notifications).isChecked
        val email = StradaApp.getInstance()!!.user.email
        val document = Document(idDoc, nom, date, rappel, activity.currentJourNotfication,
            activity.cheminFichier(0, null), activity.cheminFichier(1, null), activity.cheminFichier(2, null), email)
        val notification = Notifications(idDoc, nom, date, rappel, activity.currentJourNotfication, email)
        activity.loader.show(activity)
        CredentialsManager(activity).getCredentials(DocumentSaveCallback(this, notification, document))
    }
}
