/*
 * Checks NetworkTransportTracker's change rules. A new network counts as a switch only if it
 * brings a different transport. A loss counts only if the active network goes while another
 * transport remains. reset clears all history.
 */
package ru.welnovex.connect.mvp.vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.welnovex.connect.mvp.vpn.NetworkTransportTracker.Change
import ru.welnovex.connect.mvp.vpn.NetworkTransportTracker.Transport

class NetworkTransportTrackerTest {

    @Test
    fun aNewNetworkOnAnotherTransportIsASwitch() {
        val t = NetworkTransportTracker()
        assertEquals(Change.NONE, t.seen(1, Transport.WIFI))
        assertEquals(Change.NONE, t.seen(1, Transport.WIFI))
        assertEquals(Change.SWITCHED, t.seen(2, Transport.CELLULAR))
        assertEquals(Change.NONE, t.seen(3, Transport.CELLULAR))
    }

    @Test
    fun losingTheActiveNetworkSwitchesOnlyToAnotherTransport() {
        val t = NetworkTransportTracker()
        t.seen(1, Transport.CELLULAR)
        t.seen(2, Transport.WIFI)
        assertEquals(Change.NONE, t.lost(1))
        assertEquals(Change.NONE, t.lost(7))
        t.seen(1, Transport.CELLULAR)
        // The second seen makes network 1 active again, and losing it leaves WiFi network 2, so
        // this loss is a switch.
        assertEquals(Change.SWITCHED, t.lost(1))
        t.reset()
        assertEquals(Change.NONE, t.seen(4, Transport.ETHERNET))
    }
}
