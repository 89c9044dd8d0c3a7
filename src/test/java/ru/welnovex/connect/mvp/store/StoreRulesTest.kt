/*
 * Checks, under Robolectric, the rules AppStore keeps when it loads its encrypted file: falling
 * back to a backup, starting empty when the keystore key is gone, merging duplicate subscriptions
 * and keeping server ids across an update. Each test sets up the file or the store, reloads
 * through TestSupport.restartStore and then reads AppStore.data.
 */
package ru.welnovex.connect.mvp.store

import java.io.File
import java.security.KeyStore
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.welnovex.connect.mvp.TestSupport
import ru.welnovex.connect.mvp.TestSupport.app
import ru.welnovex.connect.mvp.model.AppData
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.Subscription

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val file get() = File(app.filesDir, "welnovex_data.bin")

    private fun server(sub: Subscription, host: String, name: String = host) =
        ServerProfile(name = name, server = host, port = 443, auth = "id-$host", sourceSubscriptionId = sub.id)

    @Test
    fun unreadableFileIsRestoredFromItsBackupAndKeptAside() {
        val sub = TestSupport.storedSubscription()
        AppStore.addSubscription(sub, listOf(server(sub, "a"), server(sub, "b")))
        val backedUp = AppStore.data.value
        // backedUp is taken before this save, so the test expects the restore to land one save
        // behind: the backup holds the state before the last write.
        AppStore.setSelected(backedUp.servers[1].id)
        // Overwriting the file with 64 identical bytes makes it fail to decrypt, which the test
        // expects to be reported as auth-failed.
        file.writeBytes(ByteArray(64) { 7 })

        TestSupport.restartStore()

        assertEquals(backedUp, AppStore.data.value)
        assertTrue(AppStore.loadFailed)
        assertEquals("auth-failed", AppStore.loadFailureReason)
        assertTrue(File(app.filesDir, "welnovex_data.bin.corrupt").exists())
    }

    @Test
    fun lostKeyLeavesAnEmptyStoreAndSaysWhy() {
        TestSupport.storedSubscription()
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("welnovex_data_key")

        TestSupport.restartStore()

        assertEquals(AppData(), AppStore.data.value)
        assertTrue(AppStore.loadFailureReason!!.startsWith("keystore-key-lost"))
    }

    @Test
    fun duplicateSubscriptionsCollapseToTheNewestWithTheirServersAtStart() {
        TestSupport.restartStore()
        val old = Subscription(name = "old", url = "https://Panel.example/sub/1", updatedAt = 1)
        // Differs from old only in host case and a trailing slash, so the two are expected to
        // count as one subscription, with the newer updatedAt (2) kept.
        val new = Subscription(name = "new", url = "https://panel.example/sub/1/", updatedAt = 2)
        val other = Subscription(name = "other", url = "https://panel.example/sub/2", updatedAt = 3)
        val servers = listOf(server(old, "a"), server(new, "b"), server(other, "c"))
        val data = AppData(subscriptions = listOf(old, new, other), servers = servers, selectedServerId = servers[0].id)
        // Writes the file through SecureStore directly, so the duplicates reach the next load
        // without passing AppStore's own rules.
        SecureStore.encryptToFile(file, Json.encodeToString(AppData.serializer(), data).toByteArray())

        TestSupport.restartStore()

        assertEquals(listOf("new", "other"), AppStore.data.value.subscriptions.map { it.name })
        assertEquals(listOf("b", "c"), AppStore.data.value.servers.map { it.server })
        // The selected server belonged to the dropped duplicate, so the selection is expected to
        // move to servers[1], the first server left.
        assertEquals(servers[1].id, AppStore.data.value.selectedServerId)
    }

    @Test
    fun updateKeepsServerIdsByEndpointAndDropsRepeats() {
        val sub = TestSupport.storedSubscription()
        AppStore.addSubscription(sub, listOf(server(sub, "a"), server(sub, "b")))
        val before = AppStore.data.value.servers
        AppStore.setSelected(before[1].id)

        // b comes twice and a is gone. The first b is expected to keep b's old id under its new
        // name, the repeat to be dropped and a to vanish.
        AppStore.updateSubscription(
            sub.id, listOf(server(sub, "b", "renamed"), server(sub, "b", "again"), server(sub, "c")),
        )

        val after = AppStore.data.value.servers
        assertEquals(listOf("renamed", "c"), after.map { it.name })
        assertEquals(before[1].id, after[0].id)
        assertEquals(before[1].id, AppStore.data.value.selectedServerId)
    }
}
