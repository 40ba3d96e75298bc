/*
 * Holds one shared preferences facade. initDataStore picks a backend, either MMKVRepository or
 * DatastoreRepository, and stores the context that marks the facade as ready. Every later call
 * first checks that context, then hands the work to the chosen repository. Most operations come in
 * a suspend form and a blocking Sync form. The Type-based reads load a stored string and decode it
 * with Gson.
 */
package com.garnobex.datastore

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

import com.garnobex.datastore.intf.IPreferencesRepository
import com.garnobex.datastore.repository.DatastoreRepository
import com.garnobex.datastore.repository.MMKVRepository
import com.google.gson.Gson

import java.lang.reflect.Type

import kotlinx.coroutines.runBlocking

class DataStoreUtils {

    companion object {
        /**
         * SYNCHRONIZED lazy builds exactly one instance even when threads race on first access, so
         * all callers share the same context and repository.
         */
        val instance: DataStoreUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DataStoreUtils()
        }
    }

    /**
     * Non-null context is the only readiness flag that checkInit reads.
     */
    private var context: Context? = null

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * 存放的数据不宜过大，过大就用 room or mmkv or 其他方式存放
     * 注意key, 要保证唯一，因为 datastore 是个 key-val 形式的 map，key 相同就会覆盖
     * 注意有进程问题时，请优先使用MMKVRepository进行存取
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "datastore")
    /**
     * Assigned only in initDataStore, together with context, so the checkInit guard runs before
     * any access to it.
     */
    private lateinit var preferencesRepository: IPreferencesRepository

    /**
     * 方式一：跨进程类似sp使用（进程安全）
     * 方式二：只支持当前进程使用（进程不安全）
     * 如果需要在多进程安全方式来操作SharedPreferences或DataStore，推荐使用本方式一
     *
     * dataStore只支持在同一进程使用，同一个进程用多个实例，就会抛出异常
     */
    fun initDataStore(
        context: Context,
        isIPC: Boolean = false,
        dataStore: DataStore<Preferences>? = null
    ): DataStoreUtils {
        this.context = context
        // isIPC is checked first. For example, isIPC = true with a supplied dataStore still yields
        // MMKVRepository and ignores that dataStore. Calling again swaps the backend, and values
        // written through the old one are not moved.
        this.preferencesRepository = if (isIPC) {
            MMKVRepository(context)
        } else if (dataStore != null) {
            DatastoreRepository(context, dataStore)
        } else {
            DatastoreRepository(context)
        }
        return this
    }

    fun checkInit(): Boolean {
        return context != null
    }

    suspend fun putValue(key: String, value: Any): DataStoreUtils {
        if (!checkInit()) {
            // error throws IllegalStateException, so callers fail fast before touching the
            // uninitialized repository.
            error("must call fun initDataStore first")
        }
        preferencesRepository.putValue(key, value)
        return this
    }

    fun putValueSync(key: String, value: Any): DataStoreUtils {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        preferencesRepository.putValueSync(key, value)
        return this
    }

    suspend fun <T> getValue(key: String, defaultValue: T): T {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        // A null from the repository falls back to defaultValue, so a non-null default gives a
        // non-null result.
        return preferencesRepository.getValue(key, defaultValue) ?: defaultValue
    }

    fun <T> getValueSync(key: String, defaultValue: T): T? {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        // Unlike the suspend form, this passes the repository's result through unchanged, so it
        // may be null.
        return preferencesRepository.getValueSync(key, defaultValue)
    }

    suspend fun <T> getValue(key: String, valueType: Type, defaultValue: T? = null): T? {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        // A missing or empty stored string returns defaultValue without invoking Gson.
        val valueStr = preferencesRepository.getValue(key, "")
        if (valueStr.isNullOrEmpty()) {
            return defaultValue
        }
        // valueType can carry generics, such as a TypeToken type for List<User>. Malformed JSON
        // makes Gson throw instead of returning the default.
        return gson.fromJson(valueStr, valueType)
    }

    fun <T> getValueSync(key: String, valueType: Type, defaultValue: T? = null): T? {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        // runBlocking holds the calling thread until the suspend read finishes.
        return runBlocking {
            getValue(key, valueType, defaultValue)
        }
    }

    /**
     * valueClazz is forwarded so the repository can tell which typed entry to remove.
     */
    suspend fun <T> cleanItem(key: String, valueClazz: Class<T>): DataStoreUtils {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        preferencesRepository.cleanItem(key, valueClazz)
        return this
    }

    fun <T> cleanItemSync(key: String, valueClazz: Class<T>): DataStoreUtils {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        preferencesRepository.cleanItemSync(key, valueClazz)
        return this
    }

    suspend fun cleanAll() {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        preferencesRepository.cleanAll()
    }

    fun cleanAllSync() {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        preferencesRepository.cleanAllSync()
    }

    suspend fun getAll(): Map<String, *> {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        return preferencesRepository.getAll()
    }

    fun getAllSync(): Map<String, *> {
        if (!checkInit()) {
            error("must call fun initDataStore first")
        }
        return preferencesRepository.getAllSync()
    }
}
