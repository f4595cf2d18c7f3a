// Stand-in for the BlurView library (eightbitlab.com.blurview, not served): a plain view that, while
// blurring is on, veils what lies behind it with a translucent white instead of blurring it.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), BlurViewFacade {

    /** Starts blurring the content of rootView behind this view. */
    fun setupWith(rootView: ViewGroup): BlurViewFacade {
        setBlurEnabled(true)
        return this
    }

    override fun setBlurEnabled(enabled: Boolean): BlurViewFacade {
        setBackgroundColor(if (enabled) Color.argb(0xB0, 0xFF, 0xFF, 0xFF) else Color.TRANSPARENT)
        return this
    }

    /**
     * These keep nothing and return this; in the library they set the clear drawable, blur
     * algorithm, radius and fixed-matrix hint.
     */
    override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade = this

    override fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = this

    override fun setBlurRadius(radius: Float): BlurViewFacade = this

    override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this
}
