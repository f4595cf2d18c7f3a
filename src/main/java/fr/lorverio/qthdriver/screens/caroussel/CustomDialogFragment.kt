package fr.lorverio.qthdriver.screens.caroussel

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.screens.auth.AuthentificationActivity
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * Terms dialog. The accept button starts the sign-in screen only while the checkbox is ticked.
 */
class CustomDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate your custom layout here
        return inflater.inflate(R.layout.custom_dialog, container, false)
    }

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webView = requireView().findViewById<WebView>(R.id.webView)

        // Active JavaScript dans la WebView si nécessaire
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        
        webView.loadUrl("file:///android_asset/conditioncaroselle.html")
        // The accept button has no listener until the checkbox is first clicked, so tapping accept
        // does nothing before then. Each click re-reads the box state and swaps the button
        // background as the visual cue.
        requireView().findViewById<CheckBox>(R.id.checkBox)?.setOnClickListener{
            if(requireView().findViewById<CheckBox>(R.id.checkBox).isChecked)
            {
                requireView().findViewById<Button>(R.id.acceptation_termes).setBackgroundResource(R.drawable.bg_btn)
                requireView().findViewById<Button>(R.id.acceptation_termes).setOnClickListener {
                    terminerAction()
                }
            }
            else
            {
                requireView().findViewById<Button>(R.id.acceptation_termes).setBackgroundResource(R.drawable.shape)
                // Clearing the listener makes taps on the button do nothing while the box is
                // unticked.
                requireView().findViewById<Button>(R.id.acceptation_termes).setOnClickListener(null)
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A box restored ticked (after a rotation) gives the accept button its listener again.
        requireView().findViewById<CheckBox>(R.id.checkBox).let { if (it.isChecked) it.callOnClick() }
    }
    private fun terminerAction() {
        // The first-use flag is cleared before the activity starts; the carousel under this
        // dialog is closed, so Back does not bring it back.
        SharedPreferencesUtils.setFirstUse(false)
        val intent = Intent(requireContext(), AuthentificationActivity::class.java)
        startActivity(intent)
        requireActivity().finish()
    }

}
