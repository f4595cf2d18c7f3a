// Stand-in for awesome-app-rating (its Google in-app review is an app-store service, not served
// here): with no store to show the review, the review flow ends at once, unshown, and the completion
// listener hears false, after the caller's current work, as the library reports an ended flow.
package com.suddenh4x.ratingdialog

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

object AppRating {
    /**
     * The activity goes unused; the library launches the review flow with it.
     */
    class Builder(@Suppress("unused") private val activity: AppCompatActivity) {
        private var completeListener: ((Boolean) -> Unit)? = null

        fun useGoogleInAppReview() = this

        fun setGoogleInAppReviewCompleteListener(listener: (Boolean) -> Unit) = apply { completeListener = listener }

        fun showNow() {
            Handler(Looper.getMainLooper()).post { completeListener?.invoke(false) }
        }
    }
}
