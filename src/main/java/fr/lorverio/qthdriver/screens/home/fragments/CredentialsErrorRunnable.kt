/*
 * Shows a credentials failure to the user on the UI thread and then loads the documents through
 * the fragment's local-storage path.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.widget.Toast

import com.auth0.android.authentication.storage.CredentialsManagerException

class CredentialsErrorRunnable(
        private val callback: CredentialsCallback,
        private val error: CredentialsManagerException?
): Runnable {
    override fun run() {
        // The non-null assertion means a null error throws a NullPointerException before the toast
        // or the document load runs.
        Toast.makeText(callback.fragment.context, error!!.message, Toast.LENGTH_LONG).show()
        callback.fragment.getListDocumentsFromLocalStorage()
    }
}
