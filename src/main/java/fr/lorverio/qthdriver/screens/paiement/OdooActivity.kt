/*
 * Shows a web page inside the app: the activity's WebView loads a shop address ending in the
 * signed-in user's email, with JavaScript enabled.
 */
package fr.lorverio.qthdriver.screens.paiement

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp

class OdooActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setupWebView, which looks up the WebView in this layout.
        setContentView(R.layout.activity_odoo)
        setupWebView()
    }

    private fun setupWebView() {
        val context = StradaApp.getInstance()
        val url = "https://www.shop.vendor.example/vendor/sub/" + context!!.user.email
        // With a WebViewClient set, followed links load in this WebView instead of leaving the
        // app.
        findViewById<WebView>(R.id.webview).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).loadUrl(url)
    }
}
