/*
 * Shows a fixed under-construction screen: the activity only inflates its layout when created and
 * holds no state or logic.
 */
package fr.lorverio.qthdriver.screens

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fr.lorverio.qthdriver.R

class UnderConstractionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_under_constraction)


    }
}
