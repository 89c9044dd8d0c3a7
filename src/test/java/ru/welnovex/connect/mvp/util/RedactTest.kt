/*
 * Checks that Redact.scrub masks credentials, uuids, query values and IPv4 tails in a log line,
 * and that Redact.host keeps only a host's first letter and parent domain, or an address's first
 * two octets.
 */
package ru.welnovex.connect.mvp.util

import org.junit.Assert.assertEquals
import org.junit.Test

class RedactTest {

    @Test
    fun secretsAndAddressesLeaveLogLines() {
        assertEquals(
            "GET https://***@panel.example/sub/<uuid>?t=*** from 10.20.*.*",
            Redact.scrub("GET https://user:pw@panel.example/sub/3f6c2a1e-8b7d-4c52-9e0a-51d2b7c4e901?t=abc from 10.20.30.40"),
        )
    }

    @Test
    fun hostKeepsOnlyItsFirstLetterAndDomain() {
        assertEquals("d***.node.example", Redact.host("de1.node.example"))
        assertEquals("l***", Redact.host("localhost"))
        assertEquals("192.168.*.*", Redact.host("192.168.1.5"))
    }
}
