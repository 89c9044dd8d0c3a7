/*
 * Gathers ambient details for error reports from the shared app store, the VPN controller's live
 * state and logs, and the device. buildEvent takes the selected server profile (or the first
 * server), the tunnel state and the first subscription, and assembles an ErrorEvent with a
 * scrubbed message, UTC time, network type, subscription type and device identity.
 * subscriptionUuid, reportToken and logExcerpt read the same live sources, so every result
 * reflects their values at call time.
 */
package ru.welnovex.connect.mvp.diag

import android.content.Context
import android.os.Build
import ru.welnovex.connect.mvp.BuildConfig
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.splitLabelNote
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.sub.Crypt5
import ru.welnovex.connect.mvp.util.HwidProvider
import ru.welnovex.connect.mvp.util.Redact

/**
 * Ambient context for an [ErrorEvent]: server, connection, subscription, device.
 */
object ErrorReportContext {

    /** Maximum length of a log excerpt, in characters. */
    const val MAX_EXCERPT = 20_000

    /**
     * Sent as the connection mode on every event built here.
     */
    private const val CONNECTION_MODE = "tun"

    /**
     * Only the first subscription counts; a blank URL or a failed Crypt5 decryption gives null
     * instead of throwing.
     */
    fun subscriptionUuid(): String? {
        val raw = AppStore.data.value.subscriptions.firstOrNull()?.url?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val resolved = if (Crypt5.isCrypt5(raw)) {
            try {
                Crypt5.decrypt(raw)
            } catch (_: Exception) {
                return null
            }
        } else raw
        return SubscriptionUuid.fromUrl(resolved)
    }

    /**
     * A token that is blank after trimming becomes null.
     */
    fun reportToken(): String? = AppStore.data.value.reportToken?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The last lines of the live VPN log plus an optional extra tail, scrubbed
     * and capped at [MAX_EXCERPT] characters.
     */
    fun logExcerpt(extraTail: String? = null): String {
        val tail = VpnController.logs.value.takeLast(120).joinToString("\n")
        val full = if (extraTail.isNullOrBlank()) tail else tail + "\n" + extraTail
        // Scrubbing runs before the cap, and takeLast keeps the newest text: a 25,000-character
        // result keeps its last 20,000.
        return Redact.scrub(full).takeLast(MAX_EXCERPT)
    }

    fun buildEvent(
        context: Context,
        severity: Severity,
        errorType: String,
        message: String,
        logExcerpt: String?,
        extra: Map<String, String>,
        nowMs: Long = System.currentTimeMillis(),
    ): ErrorEvent {
        val data = AppStore.data.value
        // With no selected match this falls back to the first server, and to null when there are
        // none.
        val profile = data.servers.find { it.id == data.selectedServerId }
            ?: data.servers.firstOrNull()
        val state = VpnController.state.value

        // Active server only while a tunnel is actually up and there is a real
        // (non-placeholder) server selected — otherwise null.
        val active: ActiveServer? = profile
            ?.takeIf {
                // A placeholder profile, or any state other than CONNECTED, leaves activeServer
                // null.
                state == VpnController.State.CONNECTED &&
                    !it.isPlaceholder && it.server.isNotBlank()
            }
            ?.let { ActiveServer(it.server, splitLabelNote(it.name).title) }

        // device_id and hwid carry the same value.
        val hwid = HwidProvider.get(context)

        // A blank type is reported as "UnknownError".
        val reportedType = errorType.ifBlank { "UnknownError" }
        // The supplied log excerpt is only capped here and not scrubbed, unlike the message.
        return ErrorEvent(
            severity = severity.wire,
            errorType = reportedType,
            errorMessage = Redact.scrub(message),
            logExcerpt = logExcerpt?.takeIf { it.isNotBlank() }?.takeLast(MAX_EXCERPT),
            occurredAt = utcTimestamp(nowMs),
            connectionMode = CONNECTION_MODE,
            networkType = NetworkTypeDetector.detect(context),
            subscriptionType = subscriptionTypeOf(
                data.subscriptions.firstOrNull()?.info?.profileTitle,
                profile?.welnovexGrace == true || profile?.welnovexLocked == true,
            ),
            activeServer = active,
            device = DeviceInfo(
                deviceId = hwid,
                hwid = hwid,
                app_version = BuildConfig.VERSION_NAME,
                os_version = "Android ${Build.VERSION.RELEASE}",
            ),
            extra = extra,
        )
    }
}
