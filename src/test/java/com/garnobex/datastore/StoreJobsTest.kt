/*
 * Defines the store jobs that both backends must do alike, run under Robolectric once for each
 * backend by the subclass that fixes isIPC. Every test gets its store through store(), which
 * reinitializes the shared DataStoreUtils instance, after startEmpty has emptied it. Values go in
 * through the suspend or Sync put calls, which return the store so that calls chain, and come back
 * through the matching get calls.
 */
package com.garnobex.datastore

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Being a data class, Point compares by its fields in assertEquals, and x and y are what show up
 * in the stored JSON.
 */
data class Point(val x: Int, val y: Int)

/** The jobs that both backends do alike, run once for each of them by its subclass. */
@RunWith(RobolectricTestRunner::class)
abstract class StoreJobsTest(private val isIPC: Boolean) {

    protected val context = RuntimeEnvironment.getApplication()

    protected fun store() = DataStoreUtils.instance.initDataStore(context, isIPC)

    protected fun ownDataStore() = PreferenceDataStoreFactory.create { File(context.filesDir, "own.preferences_pb") }

    /** The "datastore" file's DataStore is one per process, so it outlives each test's files folder. */
    @Before
    fun startEmpty() = store().cleanAllSync()

    @Test
    fun typedValuesRoundTrip() = runBlocking {
        val store = store()
        store.putValue("bool", true).putValue("int", 7).putValue("long", 5_000_000_000L)
        store.putValueSync("float", 1.5f).putValueSync("double", 2.25).putValueSync("string", "text")
        // Raw bytes, including negative ones, must come back byte for byte.
        store.putValueSync("bytes", "bytes".toByteArray()).putValueSync("binary", byteArrayOf(-1, -128, 0, -61))
        assertEquals(true, store.getValue("bool", false))
        assertEquals(7, store.getValue("int", 0))
        assertEquals(5_000_000_000L, store.getValueSync("long", 0L))
        assertEquals(1.5f, store.getValueSync("float", 0f))
        // A delta of 0.0 demands the exact double.
        assertEquals(2.25, store.getValue("double", 0.0), 0.0)
        assertEquals("text", store.getValueSync("string", ""))
        assertArrayEquals("bytes".toByteArray(), store.getValue("bytes", ByteArray(0)))
        assertArrayEquals(byteArrayOf(-1, -128, 0, -61), store.getValueSync("binary", ByteArray(0)))
    }

    @Test
    fun secondInitSeesStoredValues() {
        store().putValueSync("int", 9)
        assertEquals(9, store().getValueSync("int", 0))
    }

    @Test
    fun objectByTypeAndDefaults() = runBlocking {
        val store = store().putValue("point", Point(1, 2))
        // The class argument tells the store what to rebuild; with a stored value the null default
        // is never used.
        assertEquals(Point(1, 2), store.getValueSync("point", Point::class.java, null))
        assertEquals(Point(0, 0), store.getValue("never", Point::class.java, Point(0, 0)))
        assertEquals(5, store.getValue("never", 5))
        assertEquals(5, store.getValueSync("never", 5))
    }

    @Test
    fun cleanItemRemovesOnlyThatKey() = runBlocking {
        val store = store().putValue("gone", 1).putValue("kept", "k")
        // Removal names the value's type as well as its key.
        store.cleanItem("gone", Int::class.java)
        assertEquals(mapOf("kept" to "k"), store.getAll())
    }

    @Test
    fun cleanAllEmptiesTheStore() {
        val store = store().putValueSync("int", 1).putValueSync("string", "s")
        store.cleanAllSync()
        assertEquals(emptyMap<String, Any>(), store.getAllSync())
    }
}
