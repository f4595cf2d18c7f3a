/*
 * Makes slide-in animations: each one moves a view from just past one edge of its parent to its
 * laid-out place over 500 ms, slowing down as it arrives.
 */
package fr.lorverio.qthdriver.screens.paiement

import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

object Utils {
    /** Stripe secret key: a placeholder, the real key is not part of the sources. */
    const val stripeSecretKey = "sk_test_placeholder"

    /** Slides a view in from the right edge. */
    fun inFromRightAnimation(): Animation = slideIn(1f, 0f)

    /** Slides a view in from the bottom edge. */
    fun inFromBottomAnimation(): Animation = slideIn(0f, 1f)

    /**
     * Offsets are fractions of the parent's size, so a start value of 1 is one full parent width
     * or height away, and both axes end at 0.
     */
    private fun slideIn(fromX: Float, fromY: Float): Animation = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0f,
        Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, 0f
    ).apply {
        duration = 500
        interpolator = DecelerateInterpolator()
    }
}
