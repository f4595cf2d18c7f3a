/*
 * Wraps one private SharedPreferences file behind typed getters and setters, one key per setting.
 * init must run before any other call: prefs is lateinit, so an earlier access throws
 * UninitializedPropertyAccessException. Each getter supplies the default it returns when its key
 * was never written.
 */
package fr.lorverio.qthdriver.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and session flags, kept in SharedPreferences. StradaApp.onCreate calls init
 * with the application context, so they work before any activity starts.
 */
object SharedPreferencesUtils {
    /**
     * Renaming this file or any key string below leaves the values already saved unread, because
     * the old names stay on disk.
     */
    private const val PREFS_NAME = "strada_preferences"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * getter called right after sees the new value. A null value removes the key, and the getter
     * then returns its default.
     */
    private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    private fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Defaults to true, so a fresh install counts as first use until setFirstUse(false) is called.
     */
    fun isFirstUse(): Boolean = prefs.getBoolean("firstUse", true)
    fun setFirstUse(firstUse: Boolean) = putBoolean("firstUse", firstUse)

    fun getIdToken(): String? = prefs.getString("idToken", null)
    fun setIdToken(idToken: String?) = putString("idToken", idToken)

    fun setRefreshToken(refreshToken: String?) = putString("refreshToken", refreshToken)

    fun isLoggedIn(): Boolean = prefs.getBoolean("loggedIn", false)
    fun setLoggedIn(loggedIn: Boolean) = putBoolean("loggedIn", loggedIn)

    /** "Se souvenir de moi" (remember me) on the sign-in screen. */
    fun isSeSouvenirDeMoi(): Boolean = prefs.getBoolean("seSouvenirDeMoi", false)
    fun setSeSouvenirDeMoi(remember: Boolean) = putBoolean("seSouvenirDeMoi", remember)

    fun setLastMethodeConnexionIsEmail(isEmail: Boolean) = putBoolean("lastMethodeConnexionIsEmail", isEmail)

    /** Set once a card has been read for the signed-in user; a different card then asks first. */
    fun isSCANNEDInFirstTime(): Boolean = prefs.getBoolean("scannedInFirstTime", false)
    /**
     * Stays set until setSCANNEDInFirstTime(false) is called; nothing in this object resets it.
     */
    fun setSCANNEDInFirstTime(scanned: Boolean) = putBoolean("scannedInFirstTime", scanned)

    /** Whether each card reading is logged to the reading log. */
    fun isLoggingEnabled(): Boolean = prefs.getBoolean("loggingEnabled", false)

    /** The card file's extension: the usual tachograph download file ("DDD"). */
    fun getFileType(): String = prefs.getString("fileType", "DDD")!!

    /** The reminder time, "HH:mm". */
    fun getHeureNotification(): String? = prefs.getString("heureNotification", "")
    fun setHeureNotification(heure: String?) = putString("heureNotification", heure)

    /** Start and end of the night period, "HH:mm". */
    fun getNightStart(): String? = prefs.getString("nightStart", null)
    fun setNightStart(nightStart: String?) = putString("nightStart", nightStart)

    fun getNightend(): String? = prefs.getString("nightEnd", null)
    fun setNightend(nightEnd: String?) = putString("nightEnd", nightEnd)

    fun isPopupShowDispatcherFile(): Boolean = prefs.getBoolean("popupShowDispatcherFile", false)
    fun setPopupShowDispatcherFile(show: Boolean) = putBoolean("popupShowDispatcherFile", show)

    fun isTimeModeHHMM(): Boolean = prefs.getBoolean("timeModeHHMM", false)
    fun setTimeModeHHMM(hhmm: Boolean) = putBoolean("timeModeHHMM", hhmm)
}
