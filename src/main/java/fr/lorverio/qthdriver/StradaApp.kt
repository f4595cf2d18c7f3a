/*
 * Application subclass that wires up SharedPreferencesUtils and Paper, then restores the current
 * User from the private "strada_user" preferences. saveUser and clearUser always change the
 * in-memory user and its stored JSON together. saveUserName routes through saveUser, so card data
 * is persisted as well.
 */
package fr.lorverio.qthdriver

import android.app.Application
import android.content.Context

import com.google.gson.Gson

import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import io.paperdb.Paper

/**
 * The application: sets up the settings and the stores, and keeps the signed-in user (kept in
 * SharedPreferences as JSON, so it survives restarts).
 */
class StradaApp : Application() {

    var user: User = emptyUser()
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        SharedPreferencesUtils.init(this)
        Paper.init(this)
        // If no JSON is stored, user is the blank User with empty id, email and phone; it also
        // stays blank if read before onCreate.
        user = prefs().getString(KEY_USER, null)?.let { Gson().fromJson(it, User::class.java) } ?: emptyUser()
    }

    fun saveUser(user: User) {
        this.user = user
        // apply() writes in the background, but the field is already set, so later reads of user
        // see the change at once.
        prefs().edit().putString(KEY_USER, Gson().toJson(user)).apply()
    }

    fun clearUser() {
        user = emptyUser()
        prefs().edit().remove(KEY_USER).apply()
    }

    /** Stores the card holder's name ("surname;first names") and card number read from the card. */
    fun saveUserName(name: String, cardNumber: String) {
        saveUser(user.copy(name = name, cardNumber = cardNumber))
    }

    private fun prefs() = getSharedPreferences("strada_user", Context.MODE_PRIVATE)

    private fun emptyUser() = User("", "", "")

    companion object {
        private const val KEY_USER = "user"

        /** Callers use both `StradaApp.instance` and `StradaApp.getInstance()`. */
        @get:JvmName("instanceOrNull")
        var instance: StradaApp? = null
            private set

        fun getInstance(): StradaApp? = instance
    }
}
