// Hand-written stand-in for the views that the removed Kotlin Android Extensions plugin generated for
// res/layout/activity_paiement.xml (no Kotlin compiler has it any more), so that PaiementActivity's
// import `kotlinx.android.synthetic.main.activity_paiement.*` keeps working.
package kotlinx.android.synthetic.main.activity_paiement

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.stripe.android.view.CardInputWidget
import eightbitlab.com.blurview.BlurView
import fr.lorverio.qthdriver.R

/**
 * Each read calls findViewById again, where the plugin's synthetic properties cached the views per
 * activity.
 */
val Activity.lblConditionDeVente: TextView get() = findViewById(R.id.lblConditionDeVente)
val Activity.txtEmail: EditText get() = findViewById(R.id.txtEmail)
val Activity.txtNom: EditText get() = findViewById(R.id.txtNom)
val Activity.txtPays: EditText get() = findViewById(R.id.txtPays)
val Activity.lblUnitAmount: TextView get() = findViewById(R.id.lblUnitAmount)
val Activity.lblDescription: TextView get() = findViewById(R.id.lblDescription)
val Activity.cardInputWidget: CardInputWidget get() = findViewById(R.id.cardInputWidget)
val Activity.checkConditionGeneral: CheckBox get() = findViewById(R.id.checkConditionGeneral)
val Activity.linearInfo: LinearLayout get() = findViewById(R.id.linearInfo)
val Activity.nestedScrollView: NestedScrollView get() = findViewById(R.id.nestedScrollView)
val Activity.blurView: BlurView get() = findViewById(R.id.blurView)
