// Stand-in for Tencent's MMKV, whose native library is built for Android devices and can't load on
// the JVM that runs the tests. It has only what MMKVRepository calls: typed values kept by key and
// saved to one file in the folder that initialize(context) sets up under the context's files folder.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MMKV private constructor(private val file: File) {

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private lateinit var rootDir: File

        fun initialize(context: Context): String {
            rootDir = File(context.filesDir, "mmkv").apply { mkdirs() }
            return rootDir.absolutePath
        }

        /**
         * mode and cryptKey are ignored and every call reads the one shared file, so this stub
         * neither encrypts nor separates processes, unlike MMKV, which encrypts with a given
         * cryptKey and honours MULTI_PROCESS_MODE.
         */
        fun defaultMMKV(mode: Int, cryptKey: String?): MMKV = MMKV(File(rootDir, "mmkv.default"))
    }

    @Suppress("UNCHECKED_CAST")
    private val values: HashMap<String, Any> = if (file.exists()) {
        ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
    } else {
        HashMap()
    }

    private fun save(): Boolean {
        // Rewrites the whole map to the file on every change, where MMKV appends to a
        // memory-mapped file.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(values) }
        return true
    }

    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        return save()
    }

    fun encode(key: String, value: Boolean) = put(key, value)

    fun encode(key: String, value: Int) = put(key, value)

    fun encode(key: String, value: Long) = put(key, value)

    fun encode(key: String, value: Float) = put(key, value)

    fun encode(key: String, value: Double) = put(key, value)

    fun encode(key: String, value: String) = put(key, value)

    fun decodeBool(key: String, defaultValue: Boolean) = values[key] as? Boolean ?: defaultValue

    // Int and Long read as each other, and a Boolean as 1 or 0.
    fun decodeInt(key: String, defaultValue: Int = 0) = decodeLong(key, defaultValue.toLong()).toInt()

    fun decodeLong(key: String, defaultValue: Long = 0L): Long = when (val value = values[key]) {
        is Int -> value.toLong()
        is Long -> value
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }

    fun decodeFloat(key: String, defaultValue: Float = 0f) = values[key] as? Float ?: defaultValue

    fun decodeDouble(key: String, defaultValue: Double = 0.0) = values[key] as? Double ?: defaultValue

    fun decodeString(key: String, defaultValue: String? = null) = values[key] as? String ?: defaultValue

    // No string sets are kept: a Float or Double reads as an empty set, as
    // MMKVRepository.getObjectValue expects of a number, anything else as null.
    fun decodeStringSet(key: String): Set<String>? =
        if (values[key] is Float || values[key] is Double) emptySet() else null

    fun containsKey(key: String) = values.containsKey(key)

    fun removeValueForKey(key: String) {
        values.remove(key)
        save()
    }

    fun clearAll() {
        values.clear()
        save()
    }

    fun allKeys(): Array<String>? = if (values.isEmpty()) null else values.keys.toTypedArray()
}
