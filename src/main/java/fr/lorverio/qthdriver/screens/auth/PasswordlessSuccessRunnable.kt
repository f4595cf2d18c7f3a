/*
 * After the code is sent, it only hides the activity's loader on the UI thread.
 */
package fr.lorverio.qthdriver.screens.auth

class PasswordlessSuccessRunnable(private var callback: PasswordlessCodeCallback) : Runnable {
    override fun run() {
        callback.activity.loader.dismiss()
    }
}
