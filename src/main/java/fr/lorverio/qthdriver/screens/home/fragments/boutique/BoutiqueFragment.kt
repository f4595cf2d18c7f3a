/*
 * Shows an online shop page in a WebView and sets up the host activity's title bar for it. Once
 * the activity exists, it gets its view model, sets the title text, and shows or hides header
 * widgets in MainActivity. It then clears the WebView's history and cache and loads a shop URL
 * chosen from the device locale. A button puts the product detail fragment in place of the shop.
 * The host must be MainActivity, because each header lookup casts the activity with `as` and
 * throws for any other host.
 */
package fr.lorverio.qthdriver.screens.home.fragments.boutique

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.home.MainActivity
import timber.log.Timber

class BoutiqueFragment : Fragment() {

    private lateinit var viewModel: BoutiqueViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.boutique_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(BoutiqueViewModel::class.java)

        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).text =  resources.getString(R.string.boutique)
        (activity as MainActivity).findViewById<LinearLayout>(R.id.rlTitle).visibility = View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility = View.INVISIBLE
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).visibility = View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.imgLogo).visibility = View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon).visibility = View.INVISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.btnReadCard).visibility = View.GONE
        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.floatingActionButtonSettings).visibility = View.INVISIBLE
        // Reads the device-wide system configuration, not this app's resources. Its text form is
        // language and country joined by an underscore, such as "fr_FR".
        val string_locale =  Resources.getSystem().getConfiguration().locale.toString()
        Timber.tag("lang").e(string_locale)
        Timber.tag("URL").e("https://www.shop.example/")

        // Clearing history and cache, including disk files, before each load means the page is not
        // restored from an earlier visit.
        requireView().findViewById<WebView>(R.id.webview_odoo).clearHistory()
        requireView().findViewById<WebView>(R.id.webview_odoo).clearCache(true)

        // The match is exact. "en_US" or "fr_CA" falls through to the else branch, which loads the
        // same root URL as "fr_FR". Only "en_GB" gets the English path.
        when(string_locale) {
            "fr_FR" -> {
                requireView().findViewById<WebView>(R.id.webview_odoo).loadUrl("https://www.shop.example/")
            }
            "en_GB" -> {
                requireView().findViewById<WebView>(R.id.webview_odoo).loadUrl("https://www.shop.example/en_GB")
            }
            else -> {
                requireView().findViewById<WebView>(R.id.webview_odoo).loadUrl("https://www.shop.example/")
            }
        }

        requireView().findViewById<WebView>(R.id.webview_odoo).settings.javaScriptEnabled = true
        // The product detail replaces the shop in MainActivity's container.
        requireView().findViewById<View>(R.id.btnDetailProduit).setOnClickListener {
            // Nothing is added to the back stack here, so pressing back does not pop this
            // replacement.
            parentFragmentManager.beginTransaction().replace(R.id.mainContainer, DetailProduitFragment.newInstance()).commit()
        }

    }

    companion object {
        /**
         * Takes no arguments, so the fragment reads no state at creation.
         */
        fun newInstance() = BoutiqueFragment()
    }

}
