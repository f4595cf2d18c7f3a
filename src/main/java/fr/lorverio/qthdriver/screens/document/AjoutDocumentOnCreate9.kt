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

/**
 * Update button of an edited document for a subscriber: unchanged files keep their path, new
 * ones are copied in, then DocumentSyncCallback replaces the document in the document cloud.
 */
class AjoutDocumentOnCreate9(val activity: AjoutDocument) : View.OnClickListener {
    override fun onClick(v: View) {
        KeyBoardUtils.hideKeyboard(activity)
        if (!activity.formulaireValide()) return
        val nom = activity.findViewById<EditText>(R.id.input_name).text.toString()
        val date = activity.findViewById<TextView>(R.id.input_date).text.toString()
        val rappel = activity.findViewById<Switch>(R.id.switch_notifications).isChecked
        val email = StradaApp.getInstance()!!.user.email
        val document = Document(activity.docID, nom, date, rappel, activity.currentJourNotfication,
            activity.cheminFichier(0, activity.originFile), activity.cheminFichier(1, activity.originFile1),
            activity.cheminFichier(2, activity.originFile2), email)
        val notification = Notifications(activity.docID, nom, date, rappel, activity.currentJourNotfication, email)
        CredentialsManager(activity).getCredentials(DocumentSyncCallback(this, notification, document))
    }
}
