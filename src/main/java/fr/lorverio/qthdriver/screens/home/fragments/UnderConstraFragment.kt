/*
 * Shows a screen inflated from its own layout. Once its view exists, it reconfigures the host
 * MainActivity's shared header: the title bar is shown with the text "Document", and the dropdown,
 * logo, icon area and settings button are hidden. These header views belong to the activity rather
 * than the fragment, so each is looked up on the activity. The host must be a MainActivity, or the
 * casts throw.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.LocaleHelper

class UnderConstraFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container : ViewGroup?, savedInstance:Bundle?): View?{
        val view = inflater.inflate(R.layout.activity_under_constraction, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rlTitle: LinearLayout = (activity as MainActivity).findViewById(R.id.rlTitle)
        rlTitle.visibility= View.VISIBLE
        val dropdown: AppCompatImageView = (activity as MainActivity).findViewById(R.id.dropdown)
        // INVISIBLE keeps the dropdown's space in the header, whereas the logo below uses GONE and
        // gives up its space.
        dropdown.visibility= View.INVISIBLE
        val txttitle : AppCompatTextView = (activity as MainActivity).findViewById(R.id.txttitle)
        txttitle.text="Document"
        txttitle.visibility= View.VISIBLE
        val imgLogo: AppCompatImageView = (activity as MainActivity).findViewById(R.id.imgLogo)
        imgLogo.visibility=View.GONE
        val rlIcon: RelativeLayout = (activity as MainActivity).findViewById(R.id.rlIcon)
        rlIcon.visibility= View.INVISIBLE
        val floatSettings : FloatingActionButton = (activity as MainActivity).findViewById(R.id.floatingActionButtonSettings)
        floatSettings.visibility = View.INVISIBLE
    }

    override fun onAttach(context: Context) {
        // The superclass receives the context returned by LocaleHelper.onAttach instead of the raw
        // one.
        super.onAttach(LocaleHelper.onAttach(context))
    }
}
