/*
 * Once credentials arrive, this class uploads activity.fileJson as a multipart part in two
 * sequential suspend calls on the main dispatcher. It first sends a delete request naming the
 * file, and only a 200 from that request leads to the synchronize upload. Every outcome dismisses
 * activity.loader and calls startMainActivity: success, a non-200 from either call, an exception
 * or a credentials failure. The toast shows the success text, the bare status code or the error.
 */
package fr.lorverio.qthdriver.screens.home

import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import fr.lorverio.qthdriver.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * activity.fileJson must be set before this callback fires, because onSuccess reads it with !!.
 */
class SendFileJsonCallback(private val activity: ReaderActivityKotlin):BaseCallback<Credentials, CredentialsManagerException> {

    override fun onSuccess(payload: Credentials?) {
        // The request parts are built on the UI thread, and the coroutine then suspends on each
        // network call in turn instead of blocking the main thread.
        activity.runOnUiThread {
            val mediaType = MediaType.parse("multipart/form-data")
            val body = RequestBody.create(mediaType, activity.fileJson!!)
            // The part is sent under the form field "file" with the file's own name as its
            // filename, and that same name is what the delete request targets.
            val file = MultipartBody.Part.createFormData("file", activity.fileJson!!.name, body)
            GlobalScope.launch(Dispatchers.Main) {
                try {

                    // Remove the previous activities on the server before uploading the new file
                    val deleteResponse = activity.api.deleteActivitiesFromServer("https://api.fleet.example/api/dcloud/Delete","Bearer ${payload!!.idToken}", activity.fileJson!!.name)

                    // A non-200 delete skips the upload entirely, so the server is never sent the
                    // new file and the toast shows only the code, for example "404".
                    if (deleteResponse.code() == 200) {
                        val uploadResponse = activity.api.suspendfileSending("https://api.fleet.example/api/dcloud/Activities/Synchronize","Bearer ${payload!!.idToken}", file)

                        if (uploadResponse.code() == 200) {
                            activity.loader.dismiss()
                            Toast.makeText(
                                activity,
                                activity.resources.getString(R.string.Vos_données_ont_été_synchronisées),
                                Toast.LENGTH_LONG
                            )
                                .show()
                            activity.startMainActivity()
                        } else {
                            Toast.makeText(
                                activity,
                                uploadResponse.code().toString(),
                                Toast.LENGTH_LONG
                            ).show()
                            activity.loader.dismiss()
                            activity.startMainActivity()
                        }
                    } else {
                        Toast.makeText(activity, deleteResponse.code().toString(), Toast.LENGTH_LONG)
                            .show()
                        activity.loader.dismiss()
                        activity.startMainActivity()
                    }


                } catch (e: Exception) {
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    activity.loader.dismiss()
                    activity.startMainActivity()
                }
            }
        }
    }

    /**
     * No request is made without credentials, but the user is still sent back to the main
     * activity.
     */
    override fun onFailure(error: CredentialsManagerException?) {
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
            activity.loader.dismiss()
            activity.startMainActivity()
        }
    }
}
