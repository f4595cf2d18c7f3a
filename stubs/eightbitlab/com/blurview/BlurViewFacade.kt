// Stand-in for the BlurView library (not served): see BlurView.kt.
package eightbitlab.com.blurview

import android.graphics.drawable.Drawable

/** The settings of a BlurView, chained. */
interface BlurViewFacade {
    fun setBlurEnabled(enabled: Boolean): BlurViewFacade

    fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade

    fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade

    fun setBlurRadius(radius: Float): BlurViewFacade

    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade
}
