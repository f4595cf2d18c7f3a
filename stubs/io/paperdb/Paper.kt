// Stand-in for Paper (io.paperdb, a key-value store on files; not served): the members the app
// calls. Each key of a book is one JSON file (Gson) under the app's files dir; read gives it back
// with the types of the default value the caller passes.
package io.paperdb

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object Paper {
    private var dir: File? = null

    @JvmStatic
    fun init(context: Context) {
        dir = File(context.filesDir, "io.paperdb")
    }

    @JvmStatic
    fun book(): Book = book("io.paperdb")

    @JvmStatic
    fun book(name: String): Book =
        Book(File(dir ?: throw IllegalStateException("Paper.init is not called"), name))
}

class Book(@PublishedApi internal val dir: File) {
    @PublishedApi
    internal val gson = Gson()

    inline fun <reified T> read(key: String, defaultValue: T): T {
        val f = file(key)
        if (!f.exists()) return defaultValue
        // The type comes from T, not from the stored class as Paper's Kryo records it, so a
        // subclass comes back as T.
        return gson.fromJson<T>(f.readText(), object : TypeToken<T>() {}.type) ?: defaultValue
    }

    fun <T> write(key: String, value: T): Book {
        dir.mkdirs()
        file(key).writeText(gson.toJson(value))
        return this
    }

    fun delete(key: String) {
        file(key).delete()
    }

    @PublishedApi
    internal fun file(key: String) = File(dir, "$key.json")
}
