package fr.lorverio.qthdriver.screens.caroussel

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.ViewPagerAdapter

class FirstUse : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_use)

        val dotsIndicator = findViewById<DotsIndicator>(R.id.dots_indicator)
        val adapter = ViewPagerAdapter()
        val customDialog = CustomDialogFragment()
        // Not cancelable, so the back button and outside taps cannot dismiss it.
        customDialog.isCancelable = false
        // Connect the ViewPager with the adapter
        findViewById<ViewPager2>(R.id.viewpager2).adapter = adapter

        // Connect the ViewPager with the DotsIndicator
        dotsIndicator.setViewPager2(findViewById<ViewPager2>(R.id.viewpager2))
        // Skip and the last-page button show the same dialog instance, at once and only when it
        // is not already shown (a second tap would add it twice).
        findViewById<TextView>(R.id.passer).setOnClickListener()
        {
            if (!customDialog.isAdded) customDialog.showNow(supportFragmentManager,"CustomDialog")

        }

        findViewById<ViewPager2>(R.id.viewpager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // This assumes three pages. Only position 2 switches the label to the finish text,
                // and other positions leave the label unchanged.
                when (position) {
                    0 -> {
                        // Changer le texte du bouton pour la première page
                        val btnSuivant = findViewById<Button>(R.id.btn_suivant)
                        btnSuivant.text = getString(R.string.next)
                    }
                    1 -> {
                        // Changer le texte du bouton pour la deuxième page
                        val btnSuivant = findViewById<Button>(R.id.btn_suivant)
                        btnSuivant.text = getString(R.string.next)
                    }
                    2 -> {
                        // Changer le texte du bouton pour la dernière page
                        val btnSuivant = findViewById<Button>(R.id.btn_suivant)
                        btnSuivant.text = getString(R.string.termin)
                    }
                }
            }
        })


        findViewById<Button>(R.id.btn_suivant).setOnClickListener { view ->
            // Action à effectuer lors du clic sur le bouton "Suivant"

            val btnSuivant = findViewById<Button>(R.id.btn_suivant)
            val currentText = btnSuivant.text

            // Page suivante ou fin selon le texte actuel du bouton
            when (currentText) {
                getString(R.string.next) -> {
                    // Passer à la page suivante
                    findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(findViewById<ViewPager2>(R.id.viewpager2).currentItem + 1)
                }
                getString(R.string.termin) -> {
                        if (!customDialog.isAdded) customDialog.showNow(supportFragmentManager,"CustomDialog")

                }
            }
        }

    }

}
