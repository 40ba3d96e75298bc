/*
 * Keeps preferences in one MMKV store opened in multi-process mode. Writes pick an encoder from
 * the value's runtime type. Byte arrays become ISO-8859-1 strings, and any other object becomes
 * Gson JSON. Reads pick a decoder from the default's type, while getAll guesses each value's type
 * from how it reads back. Every Sync method wraps its suspend twin in runBlocking.
 */
package com.garnobex.datastore.repository

import android.content.Context
import com.garnobex.datastore.intf.IPreferencesRepository
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking

class MMKVRepository(context: Context) : IPreferencesRepository {

    private val mmkv: MMKV

    init {
        // MMKV must be initialized with the context before defaultMMKV is requested.
        MMKV.initialize(context)
        mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)
    }

    private val gson by lazy { Gson() }

    override suspend fun putValue(key: String, value: Any) {
        when (value) {
            is Boolean -> {
                mmkv.encode(key, value)
            }
            is Int -> {
                mmkv.encode(key, value)
            }
            is Long -> {
                mmkv.encode(key, value)
            }
            is Float -> {
                mmkv.encode(key, value)
            }
            is Double -> {
                mmkv.encode(key, value)
            }
            is String -> {
                mmkv.encode(key, value)
            }
            is ByteArray -> {
                // Bytes are stored as an ISO-8859-1 string, one char per byte; getValue converts back
                // with the same charset.
                mmkv.encode(key, String(value, Charsets.ISO_8859_1))
            }
            else -> {
                // getValue returns null for non-primitive defaults, so this JSON is readable only
                // as a string, for example through a String default.
                val jsonStr = gson.toJson(value)
                mmkv.encode(key, jsonStr)
            }
        }
    }

    override fun putValueSync(key: String, value: Any) {
        // Blocks the calling thread until putValue finishes; every Sync method works this way.
        runBlocking {
            putValue(key, value)
        }
    }

    override suspend fun <T> getValue(key: String, defaultValue: T): T? {
        // An absent key yields defaultValue. Otherwise the runtime type of defaultValue picks the
        // decoder.
        if (!mmkv.containsKey(key)) return defaultValue
        return when (defaultValue) {
            is Boolean -> {
                mmkv.decodeBool(key, defaultValue)
            }
            is Int -> {
                mmkv.decodeInt(key, defaultValue)
            }
            is Long -> {
                mmkv.decodeLong(key, defaultValue)
            }
            is Float -> {
                mmkv.decodeFloat(key, defaultValue)
            }
            is Double -> {
                mmkv.decodeDouble(key, defaultValue)
            }
            is String -> {
                mmkv.decodeString(key, defaultValue)!!
            }
            is ByteArray -> {
                // The default bytes go through the same charset, so both the stored value and the
                // fallback round-trip unchanged.
                mmkv.decodeString(key, String(defaultValue, Charsets.ISO_8859_1))
                    ?.toByteArray(Charsets.ISO_8859_1)
            }
            else -> {
                // Any other default type returns null even though the key exists.
                return null
            }
        } as? T
    }

    override fun <T> getValueSync(key: String, defaultValue: T): T? {
        return runBlocking {
            getValue(key, defaultValue)
        }
    }

    override suspend fun <T> cleanItem(key: String, valueClazz: Class<T>) {
        // A key that is not present leaves the store unchanged.
        if (mmkv.containsKey(key)) {
            mmkv.removeValueForKey(key)
        }
    }

    override fun <T> cleanItemSync(key: String, valueClazz: Class<T>) {
        runBlocking {
            cleanItem(key, valueClazz)
        }
    }

    override suspend fun cleanAll() {
        mmkv.clearAll()
    }

    override fun cleanAllSync() {
        runBlocking {
            cleanAll()
        }
    }

    override suspend fun getAll(): Map<String, *> {
        // Types come from getObjectValue's guess, not from anything recorded at write time.
        val map = HashMap<String, Any?>()
        if (mmkv.allKeys() != null) {
            mmkv.allKeys()!!.forEach { key ->
                map[key] = getObjectValue(key)
            }
        }
        return map
    }

    override fun getAllSync(): Map<String, *> {
        return runBlocking {
            getAll()
        }
    }

    /**
     * 根据 key 值推断 value 类型
     */
    private fun getObjectValue(key: String): Any? {
        val value = mmkv.decodeString(key)
        if (!value.isNullOrEmpty()) {
            return if (value[0] == '\u0001') {
                mmkv.decodeStringSet(key)!!
            } else {
                value
            }
        } else {
            val set = mmkv.decodeStringSet(key)
            // An empty set read marks a floating value. The Float is returned when it is non-zero
            // and not NaN, otherwise the Double, so 0.0 comes back as a Double.
            if (set != null && set.isEmpty()) {
                val valueFloat = mmkv.decodeFloat(key)
                val valueDouble = mmkv.decodeDouble(key)
                return if (valueFloat != 0f && !valueFloat.isNaN()) {
                    valueFloat
                } else {
                    valueDouble
                }
            }
        }
        val valueInt = mmkv.decodeInt(key)
        val valueLong = mmkv.decodeLong(key)

        // For integers, the Long is returned when the widened Int differs from it. For example,
        // Int 7 and Long 7 give Int 7.
        return if (valueInt.toLong() != valueLong) {
            valueLong
        } else {
            valueInt
        }
    }


}
