package fr.lorverio.qthdriver.utils

import android.content.Context
import fr.lorverio.qthdriver.R

/** Settings of the build, from its resources. */
class Settings(context: Context) {
    /** Base URL of the payment backend (BackendApi), ending with "/". */
    val backendUrl: String = context.getString(R.string.backend_url)
}
