/*
 * Acts as the app's home screen. It shows today's date, wires the toolbar buttons to the card
 * reader, UnderConstractionActivity and the settings, and wires the bottom buttons to the
 * fragments. Every fragment goes through show, which first resets the shared title bar and then
 * swaps the fragment into mainContainer; the fragment itself then hides or changes what it does
 * not use.
 */
package fr.lorverio.qthdriver.screens.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.UnderConstractionActivity
import fr.lorverio.qthdriver.screens.home.fragments.AboutFragment
import fr.lorverio.qthdriver.screens.home.fragments.DocumentFragment
import fr.lorverio.qthdriver.screens.home.fragments.ProfilFragment
import fr.lorverio.qthdriver.screens.home.fragments.SettingsFragment
import fr.lorverio.qthdriver.screens.home.fragments.UnderConstraFragment
import fr.lorverio.qthdriver.screens.home.fragments.boutique.BoutiqueFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the fragments under one title bar, which each fragment adapts to itself; the bottom bar
 * leads to each of them, the settings button to the settings and the card button to the reader.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Formatted as day/month/four-digit year with the French locale, once at creation.
        findViewById<TextView>(R.id.txtdateJour).text =
            SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date())
        findViewById<View>(R.id.btnReadCard).setOnClickListener {
            startActivity(Intent(this, ReaderActivityKotlin::class.java))
        }
        findViewById<View>(R.id.btnIconToolbar).setOnClickListener {
            startActivity(Intent(this, UnderConstractionActivity::class.java))
        }
        findViewById<View>(R.id.floatingActionButtonSettings).setOnClickListener {
            show(SettingsFragment(), R.string.main_parametres)
        }
        // Each tap builds a new fragment, so tapping the current tab again replaces it with a
        // fresh one.
        findViewById<Button>(R.id.btnNavDocuments).setOnClickListener { show(DocumentFragment(), R.string.main_documents) }
        findViewById<Button>(R.id.btnNavActivites).setOnClickListener { show(UnderConstraFragment(), R.string.main_activites) }
        findViewById<Button>(R.id.btnNavBoutique).setOnClickListener { show(BoutiqueFragment.newInstance(), R.string.boutique) }
        findViewById<Button>(R.id.btnNavProfil).setOnClickListener { show(ProfilFragment(), R.string.profil) }
        findViewById<Button>(R.id.btnNavAPropos).setOnClickListener { show(AboutFragment(), R.string.a_propos) }

        // On recreation the fragment manager restores the previous fragment, so the documents
        // screen is only added on a first start.
        if (savedInstanceState == null) show(DocumentFragment(), R.string.main_documents)
    }

    /**
     * Puts the title bar back in its first state (what the last fragment hid shows again), then
     * shows [fragment], which hides or retitles what it does not use.
     */
    fun show(fragment: Fragment, title: Int) {
        // The list must hold every view a fragment may hide; one left out would stay hidden after
        // switching.
        for (id in intArrayOf(R.id.imgLogo, R.id.rlTitle, R.id.txttitle, R.id.dropdown, R.id.rlIcon,
                R.id.txtdateJour, R.id.btnIconToolbar, R.id.btnReadCard, R.id.floatingActionButtonSettings)) {
            findViewById<View>(id).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.btnPlus).visibility = View.GONE
        // Clears any rlIcon click listener a previous fragment set.
        findViewById<View>(R.id.rlIcon).setOnClickListener(null)
        findViewById<TextView>(R.id.txttitle).text = getString(title)
        // commit runs later, after this method returns, so the fragment's own changes come after
        // this reset.
        supportFragmentManager.beginTransaction().replace(R.id.mainContainer, fragment).commit()
    }
}
