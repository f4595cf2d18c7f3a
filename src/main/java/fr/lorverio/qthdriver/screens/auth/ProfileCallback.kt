/*
 * Handles the profile lookup that follows a login, on the UI thread. It opens the Realm store and
 * checks the login history for this email. When the check is false, it clears the store and the
 * saved user and saves the new user and a timestamped login entry. It then fetches products if the
 * user has no lecture history, or reads the first file in sorted order and opens the main screen.
 * Otherwise it closes the loader and shows the multi-user dialog. Failures go to echecProfil along
 * with the loader.
 */
package fr.lorverio.qthdriver.screens.auth

import android.content.Intent

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.UserProfile

import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

class ProfileCallback(private val activity: AuthentificationActivity, private val idToken:String): BaseCallback<UserProfile, AuthenticationException> {
    override fun onSuccess(payload: UserProfile?) {
        activity.runOnUiThread(object:Runnable{
            override fun run() {
                RealmManager.open()
                if(!RealmManager.isAppLoginHistoryContainTwoUsers(payload!!.email)){
                    RealmManager.clear()
                    StradaApp.getInstance()?.clearUser()
                    SharedPreferencesUtils.setSCANNEDInFirstTime(false)
                    StradaApp.getInstance()!!.saveUser(User(payload.email!!,payload.email!!,""))
                    val userBelongsToVAD = RealmManager.loadHistoryByUser(payload.email)
                    val historyList = ArrayList<LectureHistory>()
                    historyList.addAll(userBelongsToVAD)
                    // The sort uses LectureHistory's natural order, and the entry at index 0 after
                    // sorting is the file that is read below.
                    Collections.sort(historyList)
                    RealmManager.saveLoginHistory(LoginHistory(payload.email!!, Calendar.getInstance().timeInMillis))
                    if(userBelongsToVAD.size==0){
                        //no history for this user yet: get Products
                        activity.getProducts(idToken,payload.email!!,payload)
                    }else{
                        SharedPreferencesUtils.setLoggedIn(true)
                        // This branch runs only when the loaded history is not empty, so index 0
                        // exists.
                        val file = File(historyList[0].file)
                        activity.readFile(file.readBytes())
                        val intent = Intent(activity, MainActivity::class.java)
                        // Together, the three flags start MainActivity in a fresh task with the
                        // back stack cleared, and finish() then removes this screen as well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                        activity.loader.dismiss()
                        activity.finish()
                    }
                }else{
                    // The loader is dismissed before the dialog opens, so only the dialog stays on
                    // screen.
                    activity.loader.dismiss()
                    activity.showDialogMultiUsers(idToken,payload)
                }
            }
        })
    }

    override fun onFailure(error: AuthenticationException?) {
        echecProfil(activity, activity.loader, error)
    }

}
