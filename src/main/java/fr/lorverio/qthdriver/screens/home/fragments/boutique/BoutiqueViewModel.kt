/*
 * A view model with no fields or methods, paired with the shop fragment.
 */
package fr.lorverio.qthdriver.screens.home.fragments.boutique

import androidx.lifecycle.ViewModel

class BoutiqueViewModel: ViewModel() {

}
