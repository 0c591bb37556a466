package com.selvalor.android

import com.selvalor.android.core.SelvaLorApi
import com.selvalor.android.core.StartTimePolicy
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotSearchPagingTest {
    @get:Rule val app = AppRule()

    @Test
    fun searchFollowsEveryPageAndAsksForTheBestMultiDayRate(): Unit = runBlocking {
        val api = SelvaLorApi("https://service.example", MemorySession())
        val start = StartTimePolicy.nextQuarterHour(Instant.now()).plus(Duration.ofDays(1))
        // Six spots lie within the radius of 742 Valencia St; the server pages them five at a time.
        val found = api.search(37.76093, -122.4215, "day", start, 0, 3)
        assertEquals(6, found.map { it.id }.toSet().size)
        assertEquals(6, found.size)
        // With rate_selection the carport, priced only by the month, bills one month for 3 days.
        assertEquals("month", found.single { it.id == "spot-sanchez-carport" }.selectedRate?.period)
        assertEquals("3 days", found.single { it.id == "spot-valencia-left" }.selectedRate?.quantityLabel)
        // Unusable requests fail before anything is sent.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.search(37.76, -122.42, "hour", start, 100) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.search(37.76, -122.42, "one_time", start, 60) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.search(37.76, -122.42, "hour", start.plus(Duration.ofDays(91)), 60) } }
    }
}
