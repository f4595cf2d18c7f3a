/*
 * Copies the context's configuration, sets the JVM default locale on the copy and returns a new
 * context built from it. The given context itself is left unchanged.
 */
package fr.lorverio.qthdriver.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /** The context with the app's language (the phone's) applied to its resources. */
    fun onAttach(context: Context): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.getDefault())
        return context.createConfigurationContext(configuration)
    }
}
