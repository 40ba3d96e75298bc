/*
 * Declares a string-keyed preferences store. Each operation comes as a suspend function with a
 * blocking Sync twin, and reads return the type of a caller-supplied default.
 */
package com.garnobex.datastore.intf

interface IPreferencesRepository {

    suspend fun putValue(key: String, value: Any)

    fun putValueSync(key: String, value: Any)

    suspend fun <T> getValue(key: String, defaultValue: T): T?

    fun <T> getValueSync(key: String, defaultValue: T): T?

    suspend fun <T> cleanItem(key: String, valueClazz: Class<T>)

    fun <T> cleanItemSync(key: String, valueClazz: Class<T>)

    suspend fun cleanAll()

    fun cleanAllSync()

    suspend fun getAll(): Map<String, *>

    fun getAllSync(): Map<String, *>

}
