/*
 * Polls a server for announcements while the app is in the foreground, queues the eligible ones
 * and shows them one at a time through `current` for a banner. start() must run first: it creates
 * the acknowledgement store and launches runLoop. runLoop waits for the foreground, polls once,
 * then sleeps for a delay from the schedule that wakeUp can cut short. A poll needs a subscription
 * uuid and a token; when the store has no token, it asks UpdateChecker for one. Banner callbacks
 * send acks that are recorded locally first and retried on later polls; terminal actions close the
 * item and show the next one.
 */
package ru.welnovex.connect.mvp.announce

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ru.welnovex.connect.mvp.BuildConfig
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.diag.ErrorReportContext
import ru.welnovex.connect.mvp.net.UpdateChecker
import ru.welnovex.connect.mvp.store.AppStore

object AnnouncementCenter {
    /**
     * SupervisorJob keeps a failing ack coroutine from cancelling the poll loop or other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * CONFLATED merges several wakeUp calls made before the loop waits into one signal, so trySend
     * never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    // Состояния.
    private val foreground = MutableStateFlow(false)
    private val _current = MutableStateFlow<AnnouncementItem?>(null)
    val current: StateFlow<AnnouncementItem?> = _current.asStateFlow()

    // Очередь объявлений и id тех, что стоят в очереди или показаны сейчас.
    private val queue = ArrayDeque<AnnouncementItem>()
    /**
     * An id leaves this set only in close or stop, so later polls that resend a queued or shown
     * item do not add it twice.
     */
    private val pending = LinkedHashSet<Int>()
    private val lock = Any()

    /**
     * Created once in the first start and kept across stop and start; before that, send records
     * nothing and retries are skipped.
     */
    private var acks: AnnouncementAcks? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var stopped = false
    private var loop: Job? = null

    fun start(context: Context) {
        // A repeated start while the loop runs is ignored; after stop, loop is null and start
        // relaunches it.
        if (loop?.isActive == true) return
        stopped = false
        val app = context.applicationContext
        appContext = app
        if (acks == null) acks = AnnouncementAcks(File(app.filesDir, AnnouncementAcks.FILE_NAME))
        loop = scope.launch { runLoop() }
    }

    fun stop() {
        // Set before cancelling so that showNext refuses new items and runLoop leaves its while
        // check even before cancellation takes effect.
        stopped = true
        loop?.cancel()
        loop = null
        synchronized(lock) {
            queue.clear()
            pending.clear()
        }
        _current.value = null
    }

    /** App в foreground. При появлении — показать следующее из очереди. */
    fun setForeground(visible: Boolean) {
        foreground.value = visible
        // Only becoming visible triggers showNext; hiding leaves the current item in place.
        if (visible) showNext()
    }

    /** Будим опрос немедленно. */
    fun wakeUp() {
        wake.trySend(Unit)
    }

    // ── планировщик опроса ───────────────────────────────────────────
    internal suspend fun runLoop() {
        delay(AnnouncementSchedule.START_DELAY_MS)
        var failures = 0
        while (!stopped) {
            // Suspends until the app is visible, so no poll runs while it is hidden.
            foreground.first { it }
            val ok = pollOnce()
            // The schedule sees the failure count from before this poll; for example, a third
            // failure in a row passes 2 and then stores 3.
            val delayMs = AnnouncementSchedule.nextDelayMs(ok, failures)
            failures = if (ok) 0 else failures + 1
            waitForNextPoll(delayMs)
        }
    }

    private suspend fun waitForNextPoll(ms: Long) {
        // Returns after ms or on a wakeUp signal, whichever comes first; a timeout is not an error
        // here.
        withTimeoutOrNull(ms) { wake.receive() }
    }

    /** Один опрос. true — ответ сервера получен; false — опрос не состоялся (бэкофф). */
    private suspend fun pollOnce(): Boolean {
        val subUuid = credentialsUuid()
        if (subUuid == null) {
            logSkipReason("нет подписки")
            return false
        }
        // Токена может ещё не быть — тогда добираем его отдельным запросом.
        val token = credentialsToken() ?: fetchToken(subUuid)
        if (token == null) {
            logSkipReason("сервер пока не выдаёт токен объявлений")
            return false
        }
        lastSkipReason = null // путь разблокировался — следующая потеря снова подсветится
        // Earlier undelivered actions are resent before the new fetch.
        retryUndeliveredAcks(subUuid, token)
        val res = AnnouncementClient.fetch(subUuid, token, BuildConfig.VERSION_NAME)
        return when (res.outcome) {
            AnnouncementParser.Outcome.FAILED -> {
                VpnController.log("[ann] объявления не получены (нет связи)")
                false
            }
            // A rejection resets the failure count like a success, so the backoff does not grow,
            // but nothing is queued.
            AnnouncementParser.Outcome.REJECTED -> true
            AnnouncementParser.Outcome.OK -> {
                if (res.items.isEmpty()) {
                    VpnController.log("[ann] объявлений нет")
                } else {
                    VpnController.log("[ann] получено объявлений: ${res.items.size}")
                    enqueue(res.items)
                }
                true
            }
        }
    }

    private var lastSkipReason: String? = null

    /**
     * The same reason on consecutive polls is logged only once, until a successful credential
     * check clears it.
     */
    private fun logSkipReason(reason: String) {
        if (lastSkipReason == reason) return
        lastSkipReason = reason
        VpnController.log("[ann] опрос объявлений не идёт: $reason")
    }

    internal fun credentialsUuid(): String? = ErrorReportContext.subscriptionUuid()

    /**
     * A blank or whitespace-only token counts as missing.
     */
    internal fun credentialsToken(): String? =
        AppStore.data.value.announcementToken?.trim()?.takeIf { it.isNotEmpty() }

    /** Добирает токен через UpdateChecker; сохраняет оба токена. */
    private suspend fun fetchToken(subUuid: String): String? {
        // Before start there is no context, so no token can be fetched.
        val ctx = appContext ?: return null
        val res = UpdateChecker.check(
            ctx,
            BuildConfig.VERSION_NAME,
            System.currentTimeMillis(),
            subUuid,
            false,
        )
        // A null result is treated as no connection and gives no token.
        if (res == null) {
            VpnController.log("[ann] токен объявлений не получен (нет связи)")
            return null
        }
        // The report token is saved even when no announcement token comes back.
        res.reportToken?.let { AppStore.setReportToken(it) }
        val token = res.announcementToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        AppStore.setAnnouncementToken(token)
        VpnController.log("[ann] токен объявлений получен — опрос запускается")
        return token
    }

    // ── очередь / показ ──────────────────────────────────────────────
    fun enqueue(items: List<AnnouncementItem>) {
        // One timestamp is used for the eligibility check of the whole batch.
        val now = System.currentTimeMillis()
        synchronized(lock) {
            for (item in items) {
                if (item.id in pending) continue
                if (!AnnouncementParser.isEligible(item, AnnouncementClient.PLATFORM, BuildConfig.VERSION_NAME, now)) continue
                // Items that the ack store shields from showing are never queued.
                if (acks?.isShieldedFromShow(item.id) == true) continue
                pending.add(item.id)
                queue.addLast(item)
            }
        }
        // Called outside the lock, because showNext takes the lock itself.
        showNext()
    }

    private fun showNext() {
        synchronized(lock) {
            // Only one item is shown at a time; the next waits until current is empty, the app is
            // visible and the center is not stopped.
            if (stopped || _current.value != null || !foreground.value) return
            val next = queue.removeFirstOrNull() ?: return
            // The per-item ack flags are reset as a new item becomes current.
            shownAcked = false
            terminalAcked = false
            _current.value = next
        }
    }

    private fun close(item: AnnouncementItem) {
        // Callbacks for an item that is no longer current are ignored.
        if (_current.value?.id != item.id) return
        _current.value = null
        // After removal the same id can be queued by a later poll, unless the ack store shields
        // it.
        synchronized(lock) { pending.remove(item.id) }
        showNext()
    }

    // ── действия (вызываются с поверхности баннера) ────────────────────
    // shownAcked/terminalAcked: «показан» шлём не чаще раза на объявление, терминальное
    // (clicked/dismissed) — ровно один раз.
    @Volatile private var shownAcked = false
    @Volatile private var terminalAcked = false

    fun onShown(item: AnnouncementItem) {
        // SHOWN is sent at most once while this item is current.
        if (shownAcked || _current.value?.id != item.id) return
        shownAcked = true
        send(item.id, AnnouncementAction.SHOWN)
    }

    fun onCta(item: AnnouncementItem) {
        // CTA со ссылкой — clicked; для ctaOpensLink=false CTA означает «скрыть» — dismissed.
        val action = if (item.ctaOpensLink) AnnouncementAction.CLICKED else AnnouncementAction.DISMISSED
        terminal(item, action)
    }

    fun onCloseButton(item: AnnouncementItem) = terminal(item, AnnouncementAction.DISMISSED)

    fun onCancelled(item: AnnouncementItem) = terminal(item, AnnouncementAction.DISMISSED)

    /** Копирование — действие, сам баннер не закрывается. */
    fun onCopied(item: AnnouncementItem) {
        if (_current.value?.id != item.id) return
        send(item.id, AnnouncementAction.COPIED)
    }

    private fun terminal(item: AnnouncementItem, action: AnnouncementAction) {
        if (_current.value?.id != item.id) return
        // A second tap or cancel sends no second terminal ack, but close still runs.
        if (!terminalAcked) {
            terminalAcked = true
            send(item.id, action)
        }
        close(item)
    }

    // ── отправка действия ────────────────────────────────────────────
    private fun send(id: Int, action: AnnouncementAction) {
        val store = acks
        val now = System.currentTimeMillis()
        // Recorded as undelivered before the network call, so a failed or skipped send is retried
        // on a later poll.
        store?.record(id, action, false, now)
        scope.launch {
            // Without credentials the ack stays undelivered in the store.
            val subUuid = credentialsUuid() ?: return@launch
            val token = credentialsToken() ?: return@launch
            val ok = AnnouncementClient.ack(subUuid, token, id, action, BuildConfig.VERSION_NAME)
            if (ok) {
                store?.markDelivered(id, action)
            } else {
                VpnController.log("[ann] ack «${action.wire}» для #$id не принят")
            }
        }
    }

    private suspend fun retryUndeliveredAcks(subUuid: String, token: String) {
        val store = acks ?: return
        for (item in store.undelivered()) {
            // Entries whose wire name is not recognised are skipped and stay undelivered.
            val action = AnnouncementAction.fromWire(item.action) ?: continue
            val ok = AnnouncementClient.ack(subUuid, token, item.id, action, BuildConfig.VERSION_NAME)
            // Failed acks stay in the store for the next poll.
            if (ok) store.markDelivered(item.id, action)
        }
    }
}
