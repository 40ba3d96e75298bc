/*
 * Tests the DataStore backend (isIPC false) beyond the inherited shared jobs: that a supplied
 * DataStore receives writes, how getAllSync reports an object, and the error before
 * initialization.
 */
package com.garnobex.datastore

import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DataStoreUtilsTest : StoreJobsTest(isIPC = false) {

    @Test
    fun suppliedDataStoreReceivesValues() = runBlocking {
        val dataStore = ownDataStore()
        DataStoreUtils.instance.initDataStore(context, dataStore = dataStore).putValue("int", 3)
        assertEquals(3, dataStore.data.first()[intPreferencesKey("int")])
    }

    @Test
    fun getAllListsNamesWithValues() {
        val store = store().putValueSync("int", 1).putValueSync("string", "s").putValueSync("point", Point(1, 2))
        // The Point comes back from getAllSync as its JSON text, not as a Point object.
        assertEquals(mapOf("int" to 1, "string" to "s", "point" to "{\"x\":1,\"y\":2}"), store.getAllSync())
    }

    @Test
    fun callBeforeInitFails() {
        // A new DataStoreUtils is built here because startEmpty has already initialized the shared
        // instance.
        val error = assertThrows(IllegalStateException::class.java) { DataStoreUtils().getValueSync("int", 0) }
        assertEquals("must call fun initDataStore first", error.message)
    }
}
