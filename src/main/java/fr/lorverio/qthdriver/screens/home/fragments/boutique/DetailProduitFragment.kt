/*
 * Shows the product detail layout and has no behaviour of its own. It inflates the layout and gets
 * its view model once the activity exists. The shop fragment creates it through newInstance and
 * puts it in MainActivity's main container in place of the shop.
 */
package fr.lorverio.qthdriver.screens.home.fragments.boutique

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import fr.lorverio.qthdriver.R

class DetailProduitFragment : Fragment() {

    private lateinit var viewModel: DetailProduitViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.detail_produit_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DetailProduitViewModel::class.java)
    }

    companion object {
        fun newInstance() = DetailProduitFragment()
    }

}
