package com.garnobex.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MMKVModeTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun store() = DataStoreUtils.instance.initDataStore(context, isIPC = true)

    @Test
    fun typedValuesRoundTrip() = runBlocking {
        val store = store()
        store.putValue("bool", true).putValue("int", 7).putValue("long", 5_000_000_000L)
        store.putValueSync("float", 1.5f).putValueSync("double", 2.25).putValueSync("string", "text")
        store.putValueSync("bytes", "bytes".toByteArray())
        assertEquals(true, store.getValue("bool", false))
        assertEquals(7, store.getValue("int", 0))
        assertEquals(5_000_000_000L, store.getValueSync("long", 0L))
        assertEquals(1.5f, store.getValueSync("float", 0f))
        assertEquals(2.25, store.getValue("double", 0.0), 0.0)
        assertEquals("text", store.getValueSync("string", ""))
        assertArrayEquals("bytes".toByteArray(), store.getValue("bytes", ByteArray(0)))
        assertEquals(5, store.getValueSync("never", 5))
    }

    @Test
    fun objectByType() {
        val store = store().putValueSync("point", Point(1, 2))
        assertEquals(Point(1, 2), store.getValueSync("point", Point::class.java, null))
    }

    @Test
    fun cleanItemRemovesOnlyThatKey() = runBlocking {
        val store = store().putValue("gone", 1).putValue("kept", "k")
        store.cleanItem("gone", Int::class.java)
        assertEquals(mapOf("kept" to "k"), store.getAll())
    }

    @Test
    fun cleanAllEmptiesTheStore() {
        val store = store().putValueSync("int", 1).putValueSync("string", "s")
        store.cleanAllSync()
        assertEquals(emptyMap<String, Any>(), store.getAllSync())
    }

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
    fun secondInitSeesStoredValues() {
        store().putValueSync("int", 9)
        assertEquals(9, store().getValueSync("int", 0))
    }

    @Test
    fun ipcWinsOverSuppliedDataStore() = runBlocking {
        val dataStore = PreferenceDataStoreFactory.create { File(context.filesDir, "own.preferences_pb") }
        val store = DataStoreUtils.instance.initDataStore(context, true, dataStore).putValue("int", 3)
        assertTrue(dataStore.data.first().asMap().isEmpty())
        assertEquals(3, store.getValue("int", 0))
    }
}
