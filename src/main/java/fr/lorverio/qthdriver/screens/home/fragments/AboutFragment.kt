/*
 * Builds the about screen: it inflates its own layout, then adjusts the shared title bar and
 * buttons that belong to the hosting MainActivity, fills in a version label, and wires three
 * buttons that each open a fixed web page through an ACTION_VIEW intent. The activity's views are
 * changed each time this fragment's view is created and are not restored by this fragment.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.LocaleHelper

class AboutFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every lookup below goes through the host activity, so these ids must exist in
        // MainActivity's layout, and hosting this fragment in any other activity type fails the
        // cast.
        val titleView =
            (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle)
        titleView.text = resources.getString(R.string.a_propos)
        (activity as MainActivity).findViewById<LinearLayout>(R.id.rlTitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility =
            View.INVISIBLE
        (activity as MainActivity).findViewById<AppCompatTextView>(R.id.txttitle).visibility =
            View.VISIBLE
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.imgLogo).visibility =
            View.GONE
        (activity as MainActivity).findViewById<RelativeLayout>(R.id.rlIcon).visibility =
            View.INVISIBLE
        (activity as MainActivity).findViewById<ImageView>(R.id.btnReadCard).visibility =
            View.GONE
        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.floatingActionButtonSettings).visibility =
            View.INVISIBLE

        // The version label is a fixed literal, set again on each view creation.
        this.view!!.findViewById<TextView>(R.id.txtVersionName).text = "3.1.8"

        setUpNavigation()
    }

    override fun onAttach(context: Context) {
        // The superclass receives the context returned by LocaleHelper.onAttach in place of the
        // one passed in.
        super.onAttach(LocaleHelper.onAttach(context))
    }

    /**
     * This relies on the fragment view already existing, which holds because it is only called
     * from onViewCreated; startActivity throws if no installed app handles the intent.
     */
    private fun setUpNavigation() {
        view!!.findViewById<Button>(R.id.btnCGU).setOnClickListener {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/cgu"))
            startActivity(intent)
        }

        view!!.findViewById<Button>(R.id.btnCGV).setOnClickListener {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/cgv"))
            startActivity(intent)
        }

        view!!.findViewById<Button>(R.id.btnPolitiqueConfidentialite).setOnClickListener {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/politique-confidentialite"))
            startActivity(intent)
        }
    }

}
