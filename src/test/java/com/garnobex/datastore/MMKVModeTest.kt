/*
 * Runs the shared jobs against the MMKV backend (isIPC true) and adds two checks: getAllSync keeps
 * each number's exact kind, and IPC mode leaves a supplied DataStore unused.
 */
package com.garnobex.datastore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MMKVModeTest : StoreJobsTest(isIPC = true) {

    @Test
    fun getAllGivesBackEachKind() {
        val store = store().putValueSync("int", 1).putValueSync("long", 5_000_000_000L)
            .putValueSync("float", 1.5f).putValueSync("double", 2.25).putValueSync("string", "s")
        // Boxed values equal only values of their own kind, so each kind is checked too.
        assertEquals(
            mapOf("int" to 1, "long" to 5_000_000_000L, "float" to 1.5f, "double" to 2.25, "string" to "s"),
            store.getAllSync()
        )
    }

    @Test
    fun ipcWinsOverSuppliedDataStore() = runBlocking {
        val dataStore = ownDataStore()
        val store = DataStoreUtils.instance.initDataStore(context, true, dataStore).putValue("int", 3)
        // Nothing reached the supplied DataStore, yet the value reads back, so with isIPC true the
        // write went to MMKV.
        assertTrue(dataStore.data.first().asMap().isEmpty())
        assertEquals(3, store.getValue("int", 0))
    }
}
