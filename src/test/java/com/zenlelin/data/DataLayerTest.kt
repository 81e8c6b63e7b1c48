package com.zenlelin.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun settingsComeBackThroughTheirFlowsAndDefaults() = runBlocking {
        val settings = SettingsRepository.getInstance(app)
        // Read before anything is written, so these are the defaults.
        assertEquals("https://api.xiaomimimo.com", settings.baseUrl.first())
        assertEquals("冰糖", settings.defaultVoice.first())
        settings.updateBaseUrl("http://127.0.0.1:1")
        settings.updateSpeed(1.5f)
        assertEquals("http://127.0.0.1:1", settings.baseUrl.first())
        assertEquals(1.5f, settings.speed.first())
        // Concurrency is clamped into 1..8: 20 is stored as 8 and 0 as 1.
        settings.updateTtsConcurrency(20)
        assertEquals(8, settings.ttsConcurrency.first())
        settings.updateTtsConcurrency(0)
        assertEquals(1, settings.ttsConcurrency.first())
    }

    @Test
    fun booksAreUpsertedReplacedAndDeleted() = runBlocking {
        val dao = AppDatabase.getInstance(app).readerBookDao()
        dao.upsert(ReaderBookEntity("content://a", "A.txt"))
        assertEquals(listOf(ReaderBookEntity("content://a", "A.txt")), dao.observeAll().first())
        // The same URI replaces the row rather than adding one, so the list still holds a single
        // entry, now with the new values.
        dao.upsert(ReaderBookEntity("content://a", "A.txt", 2, 5))
        assertEquals(listOf(ReaderBookEntity("content://a", "A.txt", 2, 5)), dao.observeAll().first())
        dao.deleteByUri("content://a")
        assertEquals(emptyList<ReaderBookEntity>(), dao.observeAll().first())
    }
}
