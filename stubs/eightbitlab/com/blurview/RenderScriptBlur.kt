// Stand-in for the BlurView library (not served): see BlurView.kt.
package eightbitlab.com.blurview

import android.content.Context

/** How a BlurView blurs; the stand-in draws no blur. */
interface BlurAlgorithm

class RenderScriptBlur(context: Context) : BlurAlgorithm
