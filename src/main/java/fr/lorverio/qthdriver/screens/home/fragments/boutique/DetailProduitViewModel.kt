/*
 * A view model with no fields or methods, paired with the product detail fragment.
 */
package fr.lorverio.qthdriver.screens.home.fragments.boutique

import androidx.lifecycle.ViewModel

class DetailProduitViewModel: ViewModel() {

}
