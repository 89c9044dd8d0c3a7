package ru.welnovex.connect.mvp.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.coroutines.coroutineContext
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.store.AppStore

/** Coordinates ping runs: schedule, cancel, single-server. */
object PingManager {

    /** How long a ping result counts as fresh. */
    const val FRESH_MS: Long = 5 * 60 * 1000L

    /**
     * SupervisorJob keeps the scope usable after one launched pass fails, so later pingAll and
     * pingOne calls still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var currentJob: Job? = null

    /**
     * Cancel any in-flight ping pass and start a new one for [servers].
     *
     * Algorithm:
     *   1. For each server, run the ICMP/TCP measurement first.
     *   2. If nothing answered and the silence can be trusted, the
     *      server is marked dead without a gate test.
     *   3. Otherwise run the gate check through that server's local
     *      SOCKS port.
     *
     * Outer parallelism is [OUTER_PARALLELISM]; the gate test is
     * additionally serialised behind [gateLock].
     *
     * Each probe writes to the cache as soon as it returns, so the UI
     * sees rows transition pending → measured one-by-one.
     *
     * @param liveSocksPortFor maps each server to the local proxy
     *  port that egresses through it.
     */
    fun pingAll(
        servers: List<ServerProfile>,
        liveSocksPortFor: (ServerProfile) -> Int?,
        log: (String) -> Unit,
    ) {
        // An empty list returns before cancelling, leaving any running pass untouched.
        if (servers.isEmpty()) return
        val previous = currentJob?.apply { cancel() }
        currentJob = scope.launch {
            // The cancelled pass ends its ping state before this one begins.
            previous?.join()
            runAll(servers, liveSocksPortFor, log)
        }
    }

    /** Single-server measurement, queued behind nothing. */
    fun pingOne(
        server: ServerProfile,
        liveSocksPort: Int?,
        log: (String) -> Unit,
    ) {
        scope.launch {
            runOne(server, liveSocksPort, log)
        }
    }

    fun cancelAll() {
        currentJob?.cancel()
        // Ends the ping state right away instead of waiting for the cancelled job's finally block.
        AppStore.endPing()
    }

    private suspend fun runAll(
        servers: List<ServerProfile>,
        liveSocksPortFor: (ServerProfile) -> Int?,
        log: (String) -> Unit,
    ) {
        AppStore.beginPing(servers.map { it.id }.toSet())
        log("Ping: ${servers.size} серверов")
        try {
            // A fresh semaphore per pass, so permits held by a cancelled pass never block the new
            // one.
            val sem = Semaphore(OUTER_PARALLELISM)
            // Waits for every server before logging completion; a failing child cancels its
            // siblings, and the finally block still runs.
            coroutineScope {
                for (s in servers) {
                    launch(Dispatchers.IO) {
                        sem.withPermit { pingPipeline(s, liveSocksPortFor(s), log) }
                    }
                }
            }
            log("Ping complete")
        } finally {
            AppStore.endPing()
            AppStore.flushPing()
        }
    }

    private suspend fun runOne(
        server: ServerProfile,
        liveSocksPort: Int?,
        log: (String) -> Unit,
    ) {
        AppStore.beginPing(setOf(server.id))
        try {
            pingPipeline(server, liveSocksPort, log)
        } finally {
            // A running pass ends the ping state itself.
            if (currentJob?.isActive != true) AppStore.endPing()
            AppStore.flushPing()
        }
    }

    /**
     * Two-stage probe for a single server:
     *
     * 1. **ICMP + TCP** (fast, free). Records real RTT for display.
     *    If nothing answered and the silence can be trusted, the
     *    server is recorded as dead right away.
     *
     * 2. **Gated test** (slow, paid). Routes through the local proxy
     *    port; its elapsed time is used when no RTT was measured.
     */
    private suspend fun pingPipeline(
        server: ServerProfile,
        liveSocksPort: Int?,
        log: (String) -> Unit,
    ) {
        // 1) ICMP+TCP — display RTT + native reachability.
        val m = PingEngine.measureServerPing(server, log = log)
        // After a cancel, stop here so a stale pass neither records a result nor starts a gate
        // test.
        coroutineContext.ensureActive()
        val edgeIsIcmp = server.protocol == ProxyProtocol.HYSTERIA2

        // No answer: skip the gate only when the silence is meaningful.
        if (!m.answered) {
            // TCP silence always counts as dead; ICMP silence counts only when ICMP is known to
            // work on this device.
            if (canTrustSilence(server, edgeIsIcmp, log)) {
                log("ping «${server.name}» → itog: dead (${m.method} без ответа, gate пропущен) = Timeout")
                // -1 is the dead marker, shown as «—».
                AppStore.setPingResult(server.id, ms = -1, checkedAtMs = null)
                return
            }
        }

        // 2) Gated test, serialised behind gateLock.
        val g = gateLock.withPermit {
            PingEngine.gateCheck(server, liveSocksPort, log)
        }

        // Display value preference:
        //   (a) ICMP/TCP median if any probe answered (real RTT)
        //   (b) gate elapsed if ICMP fully failed but the tunnel works
        //   (c) dead pill if gate also failed
        val edgeLabel = if (edgeIsIcmp) "ICMP" else "TCP-connect"
        // Branch order matters: a failed gate wins even over a measured RTT, so a 40 ms median
        // with a dead gate still shows -1.
        val (ms, source) = when {
            !g.alive -> Pair(-1, "dead (gate failed)")
            // A median of 0 is not accepted as an RTT and falls through to the gate's elapsed
            // time.
            m.medianMs != null && m.medianMs > 0 ->
                Pair(m.medianMs.toInt(), "$edgeLabel RTT")
            g.elapsedMs != null -> Pair(
                g.elapsedMs.toInt(), "gate RTT (ICMP недоступен)",
            )
            else -> Pair(-1, "dead (no RTT)")
        }
        val shown = if (ms >= 0) "$ms ms" else "«—»"
        log("ping «${server.name}» → itog: $source = $shown")
        AppStore.setPingResult(server.id, ms, checkedAtMs = null)
    }

    /** Whether a probe pass with no answer can be taken as the server
     *  being dead. For ICMP this holds only if ICMP works on this device. */
    private suspend fun canTrustSilence(
        server: ServerProfile,
        icmp: Boolean,
        log: (String) -> Unit,
    ): Boolean {
        if (!icmp) return true
        if (PingEngine.icmpWorksHere(log)) return true
        log("ping «${server.name}» → ICMP молчит, но он и не работает на устройстве — проверяем через gate")
        return false
    }

    /** Cap on the number of servers pinged concurrently. */
    const val OUTER_PARALLELISM = 12

    /** Serialises gate runs across concurrent ping coroutines. */
    private val gateLock = Semaphore(1)
}
