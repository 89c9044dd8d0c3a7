/*
 * Keeps a file-backed queue of diagnostic events and delivers them to the server, either straight
 * away or through WorkManager jobs that run ErrorReportWorker. init wires up four triggers: a
 * crash handler, a network-availability callback, a daily periodic job and an immediate flush.
 * report builds events on one background thread, and for CRITICAL events it also enqueues an
 * urgent job that carries the event id. flush sends either that single event or a batch, removes
 * the acknowledged ids, and then clears or advances a retry-attempt counter kept in
 * SharedPreferences. The shared state is the lazily created queue and appContext, and report does
 * nothing until init or sendManual has set that context.
 */
package ru.welnovex.connect.mvp.diag

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welnovex.connect.mvp.BuildConfig
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.net.UpdateChecker
import ru.welnovex.connect.mvp.store.AppStore
import ru.welnovex.connect.mvp.work.ErrorReportWorker

/**
 * Диагностика клиента: очередь отчётов об ошибках, их отправка на сервер
 * и планирование повторов через WorkManager.
 */
object ErrorReporter {

    /** Максимум событий в одной пачке; остаток дошлётся следующим проходом. */
    const val BATCH_LIMIT = 500

    /**
     * SharedPreferences file holding the attempt counter: scheduleRetry increments it and
     * resetBackoff sets it back to zero.
     */
    private const val PREFS = "welnovex_prefs"
    private const val KEY_ATTEMPT = "report_backoff_attempt"
    /**
     * Unique work names, so repeated scheduling keeps or replaces one job instead of piling up
     * duplicates.
     */
    private const val UNIQUE_PERIODIC = "error-reports-daily"
    private const val UNIQUE_FLUSH = "error-reports-flush"

    /**
     * Set by init, or by sendManual if it is still null; until then report returns without queuing
     * anything.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var queue: ErrorReportQueue? = null
    @Volatile private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards against wrapping the crash handler around itself when init runs more than once.
     */
    private var crashHandlerInstalled = false

    /**
     * One daemon thread runs every report task in order, so event building and queue writes from
     * report never run in parallel, and the thread does not keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "error-reporter").apply { isDaemon = true }
    }

    /**
     * Double-checked creation: only the first caller's filesDir decides the file, and later
     * callers get the same instance whatever context they pass.
     */
    fun queue(context: Context): ErrorReportQueue =
        queue ?: synchronized(this) {
            queue ?: ErrorReportQueue(
                File(context.applicationContext.filesDir, ErrorReportQueue.FILE_NAME)
            ).also { queue = it }
        }

    /**
     * Подключиться к жизненному циклу: установить crash-handler, слушатель сети,
     * суточное расписание, и сразу попробовать дослать очередь (прошлый сбой мог
     * остаться недоотправленным). Идемпотентно.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        // The queue is created before the crash handler and the first flush, both of which use it.
        queue(app)
        installCrashHandler(app)
        registerNetworkCallback(app)
        schedulePeriodic(app)
        // Picks up events left over from a previous run; the returned Result is ignored, so a
        // scheduling failure is silent here.
        flushSoon(app)
    }

    /**
     * Поставить событие в очередь и, для [Severity.CRITICAL], запросить немедленную
     * отправку (expedited). Никогда не бросает.
     */
    fun report(
        severity: Severity,
        errorType: String,
        message: String,
        logExcerpt: String? = null,
        extra: Map<String, String> = emptyMap(),
    ) {
        // Events reported before any context is stored are dropped, not buffered.
        val context = appContext ?: return
        // Хвост лога берём здесь, на стороне вызова.
        val excerpt = logExcerpt ?: try { ErrorReportContext.logExcerpt() } catch (_: Exception) { null }
        io.execute {
            try {
                val event = ErrorReportContext.buildEvent(
                    context, severity, errorType, message, excerpt, extra,
                )
                // A null id means nothing was stored, so no urgent job is scheduled.
                val id = queue(context).add(event) ?: return@execute
                if (severity == Severity.CRITICAL) scheduleUrgent(context, id)
            } catch (_: Throwable) {
                // отчёт об ошибке не должен ронять приложение
            }
        }
    }

    /**
     * Синхронно поставить событие и сразу отправить, — для [Severity.CRITICAL]
     * в момент краша.
     */
    fun reportCriticalBlocking(
        context: Context,
        errorType: String,
        message: String,
        logExcerpt: String?,
    ) {
        // Runs on the calling thread. The event is written to the queue before sending, so if the
        // send fails or the process dies it stays queued for a later flush.
        try {
            val event = ErrorReportContext.buildEvent(
                context, Severity.CRITICAL, errorType, message, logExcerpt, emptyMap(),
            )
            val q = queue(context)
            val id = q.add(event) ?: return
            val uuid = ErrorReportContext.subscriptionUuid() ?: return
            val token = ErrorReportContext.reportToken() ?: return
            val outcome = ErrorReportSender.sendUrgent(uuid, token, event, true)
            // Only an Accepted result with a positive count removes the event; Retry and Drop both
            // leave it in the queue, unlike in flush.
            if (outcome is ErrorReportSender.Outcome.Accepted && outcome.accepted > 0) {
                q.remove(listOf(id))
            }
        } catch (_: Throwable) { }
    }

    /**
     * Ручная отправка: при необходимости подтягивает [reportToken], кладёт маркер
     * ручной отправки и досылает очередь. По результату UI показывает сообщение.
     */
    suspend fun sendManual(context: Context): ManualResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Fills appContext only if it is still null, which also lets later report calls work.
        appContext = appContext ?: app

        val uuid = ErrorReportContext.subscriptionUuid() ?: return@withContext ManualResult.NO_SUBSCRIPTION

        // Подтянуть свежий токен, если его ещё нет.
        if (ErrorReportContext.reportToken() == null) fetchReportToken(app, uuid)
        // Checked again because the fetch can fail silently or return no token.
        if (ErrorReportContext.reportToken() == null) return@withContext ManualResult.NO_TOKEN

        val q = queue(app)

        // Маркер «отчёт отправлен вручную». Best-effort.
        val manual = try {
            // The queued_before value counts events that were already queued, before this marker
            // is added.
            ErrorReportContext.buildEvent(
                app,
                Severity.ERROR,
                "ManualReport",
                "Отчёт отправлен пользователем вручную",
                ErrorReportContext.logExcerpt(),
                mapOf("queued_before" to q.all().size.toString()),
            )
        } catch (_: Throwable) { null }
        if (manual != null) q.add(manual)

        // This count includes the marker if it was added.
        val before = q.all().size
        try {
            // Runs synchronously on the IO dispatcher; flush may also schedule follow-up
            // WorkManager jobs.
            flush(app)
        } catch (_: Throwable) {
            return@withContext ManualResult.FAILED
        }
        val after = q.all().size
        // Example: before=3 and after=3 gives FAILED, before=3 and after=1 gives SENT, and 0 and 0
        // gives SENT. A flush that returned NOTHING_TO_DO on a non-empty queue leaves after equal
        // to before, so it reads as FAILED.
        when {
            after >= before && after != 0 -> ManualResult.FAILED
            else -> ManualResult.SENT
        }
    }

    /** Результат ручной отправки. */
    enum class ManualResult { SENT, NO_SUBSCRIPTION, NO_TOKEN, FAILED }

    /**
     * Вызвать проверку обновлений и закэшировать `reportToken` и `announcementToken`.
     * Тихо на любой ошибке.
     */
    internal suspend fun fetchReportToken(context: Context, uuid: String) {
        // Any exception leaves the previously cached tokens untouched.
        val info = try {
            UpdateChecker.check(context, BuildConfig.VERSION_NAME, System.currentTimeMillis(), uuid, false)
        } catch (_: Throwable) {
            return
        }
        // null оставляет в AppStore сохранённые значения.
        info?.reportToken?.let { AppStore.setReportToken(it) }
        info?.announcementToken?.let { AppStore.setAnnouncementToken(it) }
    }

    /**
     * Дослать очередь. Возвращается, когда всё отправлено или запланирован
     * повтор с бэкоффом.
     */
    @Throws(UnsupportedEncodingException::class)
    fun flush(context: Context, urgentEventId: String? = null): FlushResult {
        val q = queue(context)
        val pending = q.all()
        if (pending.isEmpty()) return FlushResult.NOTHING_TO_DO

        // Без подписки или токена отправлять некуда — тихо выходим.
        val uuid = ErrorReportContext.subscriptionUuid() ?: return FlushResult.NOTHING_TO_DO
        val token = ErrorReportContext.reportToken() ?: return FlushResult.NOTHING_TO_DO

        // Срочное событие шлём поштучно, остальное — пачкой до [BATCH_LIMIT].
        val batch = if (urgentEventId != null) {
            // The urgent id may already be gone, for example removed by an earlier batch or by the
            // crash path; that case counts as nothing to do.
            val target = pending.firstOrNull { it.id == urgentEventId } ?: return FlushResult.NOTHING_TO_DO
            val outcome = ErrorReportSender.sendUrgent(uuid, token, target.event)
            // The urgent path returns here and never reaches the batch send; Retry neither
            // advances nor clears the backoff counter.
            return when (outcome) {
                is ErrorReportSender.Outcome.Accepted -> {
                    if (outcome.accepted > 0) q.remove(listOf(target.id))
                    resetBackoff(context)
                    FlushResult.DONE
                }
                ErrorReportSender.Outcome.Retry -> FlushResult.DONE // событие остаётся; периодика доотправит
                ErrorReportSender.Outcome.Drop -> {
                    q.remove(listOf(target.id))
                    FlushResult.DONE
                }
            }
        } else {
            // Example: with 1200 pending events, the first 500 in q.all() order are sent, and each
            // accepted pass reschedules immediately until the queue is empty.
            pending.take(BATCH_LIMIT)
        }

        val outcome = ErrorReportSender.sendBatch(uuid, token, batch.map { it.event })
        // The sender decides which batch ids are removed for this outcome, and removal happens
        // before the branch below, so q.isEmpty sees the updated queue.
        val ackedIds = ErrorReportSender.idsToRemove(batch, outcome)
        q.remove(ackedIds)

        return when (outcome) {
            is ErrorReportSender.Outcome.Accepted -> {
                if (outcome.accepted == 0) {
                    // Сервер принял 0 — очередь могла не сдвинуться; повтор с бэкоффом,
                    // чтобы не уйти в вечный цикл.
                    scheduleRetry(context)
                    FlushResult.RETRY_SCHEDULED
                } else {
                    resetBackoff(context)
                    // Если ещё осталось, перепланировать сразу.
                    if (q.isEmpty()) FlushResult.DONE else {
                        // An immediate reschedule uses a zero delay and does not advance the
                        // attempt counter.
                        scheduleRetry(context, immediate = true)
                        FlushResult.RETRY_SCHEDULED
                    }
                }
            }
            ErrorReportSender.Outcome.Retry -> {
                scheduleRetry(context)
                FlushResult.RETRY_SCHEDULED
            }
            ErrorReportSender.Outcome.Drop -> {
                VpnController.log("[report] сервер отклонил батч (4xx) — записи отброшены")
                resetBackoff(context)
                FlushResult.DONE
            }
        }
    }

    enum class FlushResult { DONE, RETRY_SCHEDULED, NOTHING_TO_DO }

    // ── WorkManager ───────────────────────────────────────────────────────────

    private fun schedulePeriodic(context: Context) {
        try {
            // The random initial delay of up to one hour spreads the first runs. KEEP means
            // repeated init calls do not restart the 24-hour schedule. The exponential criteria
            // start at 30 seconds and apply when the worker asks for a retry.
            val request = PeriodicWorkRequestBuilder<ErrorReportWorker>(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setInitialDelay(
                    Random.nextLong(0, TimeUnit.HOURS.toMillis(1)),
                    TimeUnit.MILLISECONDS,
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000L, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        } catch (_: Throwable) { }
    }

    /**
     * REPLACE means the newest request wins: a delayed retry overrides a pending immediate flush,
     * and the reverse as well. Failures come back inside the Result instead of being thrown.
     */
    fun flushSoon(context: Context, delayMs: Long = 0L): Result<Operation> = runCatching {
        val builder = OneTimeWorkRequestBuilder<ErrorReportWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
        if (delayMs > 0) builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val request = builder.build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_FLUSH, ExistingWorkPolicy.REPLACE, request,
        )
    }

    private fun scheduleUrgent(context: Context, eventId: String) {
        try {
            val builder = OneTimeWorkRequestBuilder<ErrorReportWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setInputData(Data.Builder().putString(ErrorReportWorker.KEY_EVENT_ID, eventId).build())
            // Expedited work is requested only on API 31 and above; once quota runs out, the job
            // runs as ordinary work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            val request = builder.build()
            // The name is per event, so separate urgent events do not replace each other, and KEEP
            // ignores a second request for the same id.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "error-report-urgent-$eventId", ExistingWorkPolicy.KEEP, request,
            )
        } catch (_: Throwable) {
            // событие останется в очереди для периодики
        }
    }

    private fun scheduleRetry(context: Context, immediate: Boolean = false) {
        // The stored attempt is read and then incremented. Example: on the first retry, attempt 0
        // is passed to ReportBackoff.delayMs and 1 is stored, so the next retry uses 1 until
        // resetBackoff sets it back to zero.
        val delay = if (immediate) 0L else {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val attempt = prefs.getInt(KEY_ATTEMPT, 0)
            prefs.edit().putInt(KEY_ATTEMPT, attempt + 1).apply()
            ReportBackoff.delayMs(attempt)
        }
        flushSoon(context, delay)
    }

    private fun resetBackoff(context: Context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_ATTEMPT, 0).apply()
        } catch (_: Throwable) { }
    }

    // ── триггеры: восстановление сети ─────────────────────────────────────────

    private fun registerNetworkCallback(context: Context) {
        try {
            // An existing callback makes this a no-op, so repeated init calls register only one
            // callback.
            if (networkCallback != null) return
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Every time a network with internet becomes available, the backoff is cleared and
                // an undelayed flush replaces any pending delayed retry.
                override fun onAvailable(network: Network) {
                    resetBackoff(context)
                    flushSoon(context)
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb,
            )
            networkCallback = cb
        } catch (_: Throwable) { }
    }

    // ── триггеры: краши ───────────────────────────────────────────────────────

    /**
     * Цепляем [Thread.UncaughtExceptionHandler], который ставит краш
     * CRITICAL-событием (хвост лога пишем вместе с ним) и шлёт его СИНХРОННО.
     * Если HTTP не успел, событие уже в очереди для периодики, которая доотправит
     * при следующем запуске.
     */
    private fun installCrashHandler(context: Context) {
        try {
            // The flag is set before installing, so a later call returns even if installation
            // below throws.
            if (crashHandlerInstalled) return
            crashHandlerInstalled = true
            // The previous handler runs in finally after reporting, so the default crash handling
            // still follows the report.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    // Поднимаем AppStore до отправки.
                    AppStore.init(context)
                    // The error type is the exception's simple class name, and the message falls
                    // back to the fully qualified name when the exception has none. The excerpt
                    // carries the thread name and the full stack trace.
                    reportCriticalBlocking(
                        context,
                        throwable.javaClass.simpleName,
                        throwable.message ?: throwable.javaClass.name,
                        ErrorReportContext.logExcerpt(
                            "thread=${thread.name}\n${throwable.stackTraceToString()}",
                        ),
                    )
                } catch (_: Throwable) {
                } finally {
                    previous?.uncaughtException(thread, throwable)
                }
            }
        } catch (_: Throwable) { }
    }
}
