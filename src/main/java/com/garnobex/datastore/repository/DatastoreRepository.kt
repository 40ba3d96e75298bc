/*
 * Stores and reads typed key-value settings in an AndroidX Preferences DataStore, either one
 * passed in or a shared one bound to the context. Writes pick the key type from the runtime type
 * of the value, while reads pick it from the type of the default. A value should therefore be read
 * with a default of the type it was written as. For example, putValue("n", 3) pairs with
 * getValue("n", 0). Every suspend operation has a twin that wraps it in runBlocking.
 */
package com.garnobex.datastore.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.garnobex.datastore.intf.IPreferencesRepository
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The delegate gives one store file named "datastore" that every instance built without an
 * explicit store shares.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "datastore")

class DatastoreRepository : IPreferencesRepository {
    // Set only by the second constructor; when non-null it replaces the context-backed store for
    // every operation.
    private var assignDatastore: DataStore<Preferences>? = null
    private val context: Context
    private val gson by lazy { Gson() }

    constructor(context: Context) {
        this.context = context
    }

    constructor(context: Context, dataStore: DataStore<Preferences>) {
        this.context = context
        this.assignDatastore = dataStore
    }

    // Resolved on each call, so an injected store always wins over the shared one.
    private fun getDataStore(): DataStore<Preferences> {
        return assignDatastore ?: context.dataStore
    }

    // Each branch runs its own edit transaction, so one call writes exactly one key. Int and Long
    // values are matched by their boxed runtime type, so a literal 3 goes to an int key and 3L to
    // a long key.
    override suspend fun putValue(key: String, value: Any) {
        when (value) {
            is Boolean -> {
                val booleanKey = booleanPreferencesKey(key)
                getDataStore().edit { prefs -> prefs[booleanKey] = value }
            }
            is Int -> {
                val intKey = intPreferencesKey(key)
                getDataStore().edit { prefs -> prefs[intKey] = value }
            }
            is Long -> {
                val longKey = longPreferencesKey(key)
                getDataStore().edit { prefs -> prefs[longKey] = value }
            }
            is Float -> {
                val floatKey = floatPreferencesKey(key)
                getDataStore().edit { prefs -> prefs[floatKey] = value }
            }
            is Double -> {
                val doubleKey = doublePreferencesKey(key)
                getDataStore().edit { prefs -> prefs[doubleKey] = value }
            }
            is String -> {
                val stringKey = stringPreferencesKey(key)
                getDataStore().edit { prefs -> prefs[stringKey] = value }
            }
            is ByteArray -> {
                val stringKey = stringPreferencesKey(key)
                // Byte arrays share the string key type and are kept as ISO-8859-1 text, one char per
                // byte; reading them back needs a ByteArray default.
                getDataStore().edit { prefs -> prefs[stringKey] = String(value, Charsets.ISO_8859_1) }
            }
            else -> {
                // Any other type is stored as its JSON form
                val stringKey = stringPreferencesKey(key)
                // getValue returns null for defaults outside its listed types, so these JSON
                // entries are only seen again as raw strings through getAll.
                getDataStore().edit { prefs -> prefs[stringKey] = gson.toJson(value) }
            }
        }
    }

    override fun putValueSync(key: String, value: Any) {
        // Blocks the calling thread until the edit transaction has finished.
        runBlocking { putValue(key, value) }
    }

    override suspend fun <T> getValue(key: String, defaultValue: T): T? {
        // first() takes a single snapshot of the current data and then stops collecting.
        val prefs = getDataStore().data.first()
        val prefsData = prefs.asMap()
        var containsKey = false
        // The match is by name alone, so an entry written under a different type still counts as
        // present.
        prefsData.keys.forEach {
            if (it.name == key) {
                containsKey = true
                return@forEach
            }
        }
        // A missing key returns defaultValue.
        if (!containsKey) return defaultValue
        // For a default of an unlisted type, the method returns null even when the key exists.
        val prefKey = when (defaultValue) {
            is Boolean -> booleanPreferencesKey(key)
            is Int -> intPreferencesKey(key)
            is Long -> longPreferencesKey(key)
            is Float -> floatPreferencesKey(key)
            is Double -> doublePreferencesKey(key)
            is String -> stringPreferencesKey(key)
            is ByteArray -> stringPreferencesKey(key)
            else -> return null
        }
        if (defaultValue is ByteArray) {
            // The stored text is turned back into bytes with the same charset, giving one byte per
            // char; a missing string falls back to defaultValue.
            return (prefs[prefKey] as String?)?.toByteArray(Charsets.ISO_8859_1) as T ?: defaultValue
        }
        // The cast to T is unchecked, so a type mismatch shows up only where the caller uses the
        // result.
        return prefs[prefKey] as T? ?: defaultValue
    }

    override fun <T> getValueSync(key: String, defaultValue: T): T? {
        return runBlocking { getValue(key, defaultValue) }
    }

    override suspend fun <T> cleanItem(key: String, valueClazz: Class<T>) {
        // Classes outside the list fall back to a string key, which matches how putValue stores
        // byte arrays and JSON.
        val prefKey: Preferences.Key<T> = when (valueClazz) {
            Boolean::class.java -> booleanPreferencesKey(key) as Preferences.Key<T>
            Int::class.java -> intPreferencesKey(key) as Preferences.Key<T>
            Long::class.java -> longPreferencesKey(key) as Preferences.Key<T>
            Float::class.java -> floatPreferencesKey(key) as Preferences.Key<T>
            Double::class.java -> doublePreferencesKey(key) as Preferences.Key<T>
            String::class.java -> stringPreferencesKey(key) as Preferences.Key<T>
            ByteArray::class.java -> stringPreferencesKey(key) as Preferences.Key<T>
            else -> stringPreferencesKey(key) as Preferences.Key<T>
        }
        getDataStore().edit { prefs -> prefs.remove(prefKey) }
    }

    override fun <T> cleanItemSync(key: String, valueClazz: Class<T>) {
        runBlocking { cleanItem(key, valueClazz) }
    }

    override suspend fun cleanAll() {
        // Clears every entry in the selected store, including keys written by other users of the
        // same store.
        getDataStore().edit { prefs -> prefs.clear() }
    }

    override fun cleanAllSync() {
        runBlocking { cleanAll() }
    }

    override suspend fun getAll(): Map<String, *> {
        // Keys are reduced to their names, so callers lose the key types; byte arrays come back as
        // ISO-8859-1 strings and other objects as JSON.
        val map = HashMap<String, Any>()
        val prefs = getDataStore().data.first()
        prefs.asMap().forEach {
            map[it.key.name] = it.value
        }
        return map
    }

    override fun getAllSync(): Map<String, *> {
        return runBlocking { getAll() }
    }
}
