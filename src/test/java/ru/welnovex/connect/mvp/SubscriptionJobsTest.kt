package ru.welnovex.connect.mvp

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welnovex.connect.mvp.TestSupport.SINGBOX_SUB
import ru.welnovex.connect.mvp.TestSupport.XRAY_SUB
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.TestSupport.vendor
import ru.welnovex.connect.mvp.config.XrayConfigBuilder
import ru.welnovex.connect.mvp.model.DnsProvider
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.model.displayName
import ru.welnovex.connect.mvp.model.flag
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.sub.GeoAssets

@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {

    @Test
    fun xrayAndSingboxSubscriptionsAreFetchedIntoStoredServers() {
        val xray = TestSupport.storedSubscription(XRAY_SUB)
        val singbox = Subscription(name = "Lite", url = vendor.subscriptionUrl(SINGBOX_SUB))
        // The sing-box subscription is added with no servers; its update below fills them.
        AppStore.addSubscription(singbox, emptyList())
        val vm = MainViewModel(app)

        // The first element of the pair is whether the update succeeded.
        assertEquals(true, vm.updated(xray).first)
        assertEquals(true, vm.updated(singbox).first)

        val data = AppStore.data.value
        val fromXray = data.servers.filter { it.sourceSubscriptionId == xray.id }
        assertEquals(listOf("Frankfurt", "Amsterdam"), fromXray.map { it.displayName })
        assertEquals("🇩🇪", fromXray[0].flag)
        // Servers from the Xray subscription carry a ready config of their own.
        assertTrue(fromXray.all { it.usesReadyConfig })
        val fromSingbox = data.servers.filter { it.sourceSubscriptionId == singbox.id }
        assertEquals(listOf("Helsinki", "Stockholm"), fromSingbox.map { it.displayName })
        assertEquals("ws" to "/ws", fromSingbox[0].transport to fromSingbox[0].wsPath)
        assertEquals("7d2c9e4f-1a3b-4c5d-8e6f-9a0b1c2d3e4f", fromSingbox[0].auth)
        val stored = data.subscriptions.single { it.id == xray.id }
        assertEquals("WELNOVEX BLACK", stored.info?.profileTitle)
        assertEquals("Поддержка", stored.action?.label)
        // The same update also downloads the geo files, which buildConfigDetailed reports through
        // GeoAssets.availability() below.
        assertTrue("geo files are downloaded with the subscription", GeoAssets.available())
    }

    @Test
    fun configForStoredServerCarriesRoutingAndNetworkSettings() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)
        vm.updated(sub)
        vm.setRouting(RoutingSettings(direct = "bank.example", block = "ads.example"))
        vm.setNetwork(NetworkSettings(dnsProvider = DnsProvider.GOOGLE))

        // As the service builds it at connect.
        val data = AppStore.data.value
        val server = AppStore.selectedServer()!!
        // Called with the same arguments the service passes at connect: stored routing, log level,
        // locked flag, an empty list, geo availability and network settings.
        val outcome = XrayConfigBuilder.buildConfigDetailed(
            server, data.routing, data.xrayLogLevel, server.welnovexLocked, ArrayList(),
            GeoAssets.availability(), data.network,
        )
        val root = JSONObject(outcome.json)
        val rules = root.getJSONObject("routing").getJSONArray("rules").toString()
        // A plain domain entry becomes a "domain:" matcher, placed in the rule for its outbound
        // tag.
        assertTrue(rules, rules.contains("\"domain\":[\"domain:bank.example\"],\"outboundTag\":\"direct\""))
        assertTrue(rules, rules.contains("\"domain\":[\"domain:ads.example\"],\"outboundTag\":\"block\""))
        assertEquals("8.8.8.8", root.getJSONObject("dns").getJSONArray("servers").getString(0))
        // With the geo files present, no geo matcher is switched off.
        assertTrue(outcome.geoDisabled.isEmpty())

        // A server without a ready config: a pasted URL gives its host, typed prefixes their matchers.
        val singbox = Subscription(name = "Lite", url = vendor.subscriptionUrl(SINGBOX_SUB))
        AppStore.addSubscription(singbox, emptyList())
        vm.updated(singbox)
        val typed = RoutingSettings(direct = "https://bank.example/login\nip_cidr:10.1.0.0/16", block = "*.ads.example")
        val plainRules = JSONObject(XrayConfigBuilder.buildConfigDetailed(AppStore.serversForSub(singbox.id)[0], typed).json)
            .getJSONObject("routing").getJSONArray("rules").toString().replace("\\/", "/")
        assertTrue(plainRules, plainRules.contains("\"domain\":[\"domain:bank.example\"],\"outboundTag\":\"direct\""))
        assertTrue(plainRules, plainRules.contains("\"ip\":[\"10.1.0.0/16\"],\"outboundTag\":\"direct\""))
        assertTrue(plainRules, plainRules.contains("\"domain\":[\"domain:ads.example\"],\"outboundTag\":\"block\""))
    }

    @Test
    fun storeIsReadBackEncryptedAfterRestart() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)
        vm.updated(sub)
        vm.setNetwork(NetworkSettings(dnsProvider = DnsProvider.CLOUDFLARE, mtuAuto = false, mtu = 1400))
        vm.toggleFavorite(AppStore.data.value.servers.first().id)
        val before = AppStore.data.value

        TestSupport.restartStore()

        // After the restart the data must be equal to before, except that pinging comes back false
        // on every server.
        assertEquals(before.copy(servers = before.servers.map { it.copy(pinging = false) }), AppStore.data.value)
        assertFalse(AppStore.loadFailed)
        // ISO-8859-1 maps each byte to one char, so the raw file can be searched as text.
        val raw = File(app.filesDir, "welnovex_data.bin").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse("the file holds no plain text", raw.contains(sub.url))
    }

    @Test
    fun failedUpdatesKeepTheStoredServersAndSayWhy() {
        val sub = TestSupport.storedSubscription(XRAY_SUB)
        val vm = MainViewModel(app)
        vm.updated(sub)
        val servers = AppStore.data.value.servers
        val gone = Subscription(id = sub.id, name = sub.name, url = vendor.subscriptionUrl("no-such-uuid"))
        AppStore.addSubscription(gone, servers)
        val sealed = Subscription(name = "crypt5", url = "sub://crypt5/AAAA")
        AppStore.addSubscription(sealed, emptyList())

        assertEquals(false to "HTTP 404", vm.updated(gone))
        // The failed update leaves the stored servers and their ids as they were.
        assertEquals(servers.map { it.id }, AppStore.serversForSub(sub.id).map { it.id })
        val (ok, reason) = vm.updated(sealed)
        assertFalse(ok)
        // A crypt5 URL that cannot be decrypted fails with a reason naming crypt5.
        assertTrue(reason, reason.startsWith("crypt5 decrypt failed"))
    }
}
