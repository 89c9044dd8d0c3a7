/*
 * Checks how a server's flag and display name are derived, and that a country name in text is
 * matched only as a whole word, through ServerProfile, CountryDetector and ServerSort.
 */
package ru.welnovex.connect.mvp.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CountryDetectorTest {

    @Test
    fun flagComesFromTheLabelThenTheCodeThenTheName() {
        // A flag already in the name wins over the stored code, so "de" is ignored here.
        assertEquals("🇳🇱", ServerProfile(name = "🇳🇱 Amsterdam", countryCode = "de").flag)
        assertEquals("🇩🇪", ServerProfile(name = "Server 1", countryCode = "de").flag)
        assertEquals("🇫🇮", ServerProfile(name = "Хельсинки #2").flag)
        assertNull(ServerProfile(name = "Server 2").flag)
    }

    @Test
    fun displayNameDropsFlagsAndLeadingSeparatorsButNeverEmpties() {
        assertEquals("Frankfurt", ServerProfile(name = "🇩🇪 | Frankfurt").displayName)
        assertEquals("🇩🇪", ServerProfile(name = "🇩🇪").displayName)
    }

    @Test
    fun countryIsMatchedAsAWholeWordOnly() {
        assertEquals("de", CountryDetector.detect("Germany premium"))
        // "Parisian" holds "Paris" only inside a longer word, so detect gives null.
        assertNull(CountryDetector.detect("Parisian"))
        assertEquals(listOf("Riga"), ServerSort.apply(ServerSort.SUBSCRIPTION, listOf(ServerProfile(name = "Riga"), ServerProfile(name = "Oslo")), "lv").map { it.name })
    }
}
