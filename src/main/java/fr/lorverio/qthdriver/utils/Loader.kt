/*
 * Holds at most one progress dialog for the whole app through one shared instance. show always
 * dismisses the previous dialog first. It then builds an untitled spinner with a transparent
 * background on the activity, unless that activity is null, finishing or destroyed. dismiss
 * forgets the dialog before deciding whether it can still be closed, so a second call does
 * nothing.
 */
package fr.lorverio.qthdriver.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar
import fr.lorverio.qthdriver.StradaApp

/** The app's one progress dialog, shown over the given activity while it waits. */
class Loader private constructor() {
    private var dialog: Dialog? = null

    fun show(activity: Activity?) {
        dismiss()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        dialog = Dialog(activity).apply {
            setOwnerActivity(activity)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back presses and outside taps leave the dialog up, so only dismiss or a later show
            // removes it.
            setCancelable(false)
            setContentView(ProgressBar(activity))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    fun dismiss() {
        val shown = dialog ?: return
        dialog = null
        // Left alone when its activity is gone, or belongs to an earlier start of the app (tests
        // start one per test): it has no window left to remove.
        val owner = shown.ownerActivity
        if (shown.isShowing && owner != null && !owner.isDestroyed && owner.application === StradaApp.getInstance()) {
            shown.dismiss()
        }
    }

    companion object {
        private val instance = Loader()

        @JvmStatic
        fun getInstance(): Loader = instance
    }
}
