/*
 * Handles a successful Auth0 login on the UI thread: it stores the credentials and ID token,
 * rebuilds the Strada API, then asks the UAM service for the driver whose phone number was
 * entered. Depending on the response and the local Realm history, it opens MainActivity from a
 * stored file, fetches products, shows the multi-user dialog or reports an error; each error path
 * dismisses the loader and shows a toast.
 */
package fr.lorverio.qthdriver.screens.auth

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.auth0.android.result.Credentials
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.network.UAMApi
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.io.File
import java.util.Calendar
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthSuccessRunnable(private var callback: AuthCallback, private var credentials: Credentials): Runnable {

    override fun run() {
        // Credentials and token are saved before the network call, so they stay stored even if the
        // driver lookup below fails.
        callback.activity.manager.saveCredentials(credentials)
        val idToken = credentials.idToken;
        SharedPreferencesUtils.setIdToken(idToken)
        callback.activity.initStradaApi()

        // Runs on Main, and getDriverByPhone is awaited here; any exception from it or from later
        // steps is caught at the end, which dismisses the loader and shows the exception message.
        callback.activity.lifecycleScope.launch(Dispatchers.Main) {
            try {

                val uamApi = UAMApi.Factory.create()
                // Strips the plus sign so the number is sent as digits only, e.g. +33612345678
                // becomes 33612345678.
                val userNum = callback.activity.numTelephone.replace("+","")
                val codeUniverse = "DRIVER"
                val result=uamApi.getDriverByPhone(userNum,codeUniverse, "Bearer $idToken")
                // Only HTTP 200 goes on; any other status, e.g. 401, is shown as its bare number
                // in a toast.
                if(result.code() == 200){
                    val items = result.body()
                    if (items != null) {
                        // A missing email becomes an empty string, so the User built below can
                        // take it as non-null.
                        if(items.email == null)
                            items.email =""

                        SharedPreferencesUtils.setLastMethodeConnexionIsEmail(true)

                        RealmManager.open()
                        // When this check on the driver's id returns false, the Realm data, the
                        // app's stored user and the scanned-first-time flag are reset before this
                        // driver is saved; otherwise the multi-user dialog handles the login.
                        if(!RealmManager.isAppLoginHistoryContainTwoUsers(items.id)){

                            RealmManager.clear()
                            StradaApp.instance?.clearUser()
                            SharedPreferencesUtils.setSCANNEDInFirstTime(false)

                            StradaApp.instance!!.saveUser(User(items.id!!, items.email!!, callback.activity.numTelephone))

                            val histories = RealmManager.loadHistoryByUser(items.id)
                            val history = ArrayList<LectureHistory>()
                            history.addAll(histories)
                            // Sorts by LectureHistory's natural order; the file of the first entry
                            // is the one read below.
                            Collections.sort(history)

                            val timeNow = Calendar.getInstance().timeInMillis
                            // The login record, stamped with the current time in milliseconds, is
                            // saved before the branch, so both the MainActivity path and the
                            // product path keep it.
                            RealmManager.saveLoginHistory(LoginHistory(items.id,timeNow))

                            // With at least one stored reading, product fetching is skipped: the
                            // session is marked logged in and remembered, the first file's bytes
                            // are loaded, and MainActivity starts in a fresh task, so Back cannot
                            // return here.
                            if(history.size > 0){
                                SharedPreferencesUtils.setLoggedIn(true)
                                SharedPreferencesUtils.setSeSouvenirDeMoi(true)
                                callback.activity.readFile(File(history[0].file).readBytes())
                                val intent = Intent(callback.activity, MainActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                callback.activity.startActivity(intent)
                                callback.activity.loader.dismiss()
                                callback.activity.finish()
                                return@launch
                            }

                            // Without stored history, the activity continues by loading products
                            // with the token and the driver.
                            callback.activity.getProducts(idToken!!, items)
                        }
                        else{
                            callback.activity.loader.dismiss()
                            //display warning isn't your user
                            callback.activity.showDialogMultiUsers(idToken!!, items)
                            return@launch
                        }
                    }
                    else{
                        callback.activity.loader.dismiss()
                        Toast.makeText(callback.activity, "utilisateur n'est pas inscrit dans UAM", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                }
                else{
                    callback.activity.loader.dismiss()
                    Toast.makeText(callback.activity, result?.code().toString(), Toast.LENGTH_LONG).show()
                    return@launch
                }

            }catch (e: Exception){
                callback.activity.loader.dismiss()
                Toast.makeText(callback.activity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
