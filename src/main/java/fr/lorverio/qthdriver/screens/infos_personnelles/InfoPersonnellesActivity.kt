/*
 * Fills in a user's last name, first name and card number from the extras of the launching intent.
 * The back button acts as a system back press.
 */
package fr.lorverio.qthdriver.screens.infos_personnelles

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import android.widget.TextView
import fr.lorverio.qthdriver.R

class InfoPersonnellesActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_personnelles)

        bindInfos()
        setupNavigation()
    }

    private fun setupNavigation() {
        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener { onBackPressed() }
    }

    private fun bindInfos() {
        // Both extras must be present. If either is missing, every field keeps its layout text.
        val hasExtras = this.intent.hasExtra("numeroCarte") && this.intent.hasExtra("userName")
        if (hasExtras) {
            val numeroCarte = this.intent.getStringExtra("numeroCarte")
            val nomPrenom = this.intent.getStringExtra("userName")
            // Splits on single spaces: "X Y Z" gives last name "X" and first name "Y", and drops
            // "Z". Two spaces in a row give an empty part.
            val nomPrenomParts = nomPrenom!!.split(" ")
            if (nomPrenomParts.isNotEmpty()) findViewById<TextView>(R.id.inputNom).text = nomPrenomParts[0]
            if (nomPrenomParts.size > 1) findViewById<TextView>(R.id.inputPrénom).text = nomPrenomParts[1]
            findViewById<TextView>(R.id.inputNumeroCarte).text = numeroCarte
        }
    }
}
