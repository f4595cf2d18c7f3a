// Stand-in for the Firebase Realtime Database (a hosted service, not served here): a reference keeps
// what is set under its path, in this process, as the JSON the service would store.
package com.google.firebase.database

import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

class FirebaseDatabase private constructor() {
    internal val values = ConcurrentHashMap<String, String>()

    fun getReference(path: String) = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: String) {
    fun child(pathString: String) = DatabaseReference(database, "$path/$pathString")

    /** Replaces what is stored here with [value]'s current content. */
    fun setValue(value: Any?) {
        // Unlike Firebase, returns no Task and keeps Gson JSON per exact path, not as a tree.
        if (value == null) database.values.remove(path) else database.values[path] = Gson().toJson(value)
    }
}
