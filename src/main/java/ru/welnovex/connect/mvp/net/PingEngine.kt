package ru.welnovex.connect.mvp.net

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.welnovex.connect.mvp.config.XrayConfigBuilder
import ru.welnovex.connect.mvp.model.PingEndpoint
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.sub.SubscriptionFetcher
import ru.welnovex.connect.xray.Xray
import ru.welnovex.connect.mvp.util.ServiceUrl

/**
 * Движок измерения и проверки серверов: TCP-коннект, ICMP echo и HTTP-гейт
 * через SOCKS активного туннеля или временного тест-ядра.
 */
object PingEngine {
    // Порты запущенных тест-ядер: регистрируются при старте в gateCheck, снимаются
    // в stopProbeInstance; остаток гасит stopAllProbeInstancesBlocking.
    internal val liveProbePorts: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    // Маркер: старт тест-ядра бросил исключение (в отличие от порта ≤ 0).
    private const val START_THREW = Int.MIN_VALUE

    /** Таймауты/константы замера. */
    const val TCP_PRECHECK_TIMEOUT_MS = 1500
    /** Таймаут TCP-коннекта одного замера RTT. */
    const val TCP_CONNECT_TIMEOUT_MS = 1200
    /**
     * Used as both the call timeout and the connect timeout of the probe client.
     */
    const val HTTP_TIMEOUT_MS = 5000
    /** Таймаут одного ICMP-замера. */
    const val ICMP_TIMEOUT_MS = 1500
    // Число замеров в серии RTT.
    const val MEASURE_ATTEMPTS = 6

    /** Минимум успешных замеров, чтобы взять медиану; иначе RTT не выставляется. */
    const val MIN_SUCCESSFUL_SAMPLES = 2
    /** Пауза между замерами. */
    const val MEASURE_INTERVAL_MS = 150L

    const val FAST_FAIL_MISSES = 3

    /** Общий потолок HTTP-гейта поверх таймаута самого запроса. */
    const val GATE_TOTAL_TIMEOUT_MS = 7000L

    /** Адрес HTTP-пробы: ответ 2xx считается успехом. */
    val HTTP_PROBE_URL get() = ServiceUrl.of("http://cp.cloudflare.com/generate_204")

    @Volatile private var icmpAnchorAt = 0L
    @Volatile private var icmpAnchorOk = false

    private const val ICMP_ANCHOR_TTL_MS = 60_000L
    private const val ICMP_ANCHOR_TIMEOUT_MS = 1000
    private val ICMP_ANCHORS get() = listOf("1.1.1.1", "8.8.8.8").map(ServiceUrl::host)

    /** Время TCP-коннекта в мс или null. */
    suspend fun measureTcpConnect(host: String, port: Int, timeoutMs: Int): Long? =
        withContext(Dispatchers.IO) {
            // A blank host or a non-positive port returns null without opening a socket.
            if (host.isBlank() || port <= 0) return@withContext null
            // The clock starts before InetSocketAddress resolves the host, so a hostname's DNS
            // lookup is part of the measured time. A failed lookup makes connect throw, and the
            // result is null.
            val start = System.nanoTime()
            try {
                Socket().use { socket ->
                    socket.tcpNoDelay = true
                    // timeoutMs bounds only the connect. DNS resolution in the constructor is not
                    // covered by it.
                    socket.connect(InetSocketAddress(host, port), timeoutMs)
                }
                (System.nanoTime() - start) / 1_000_000
            } catch (_: Exception) {
                null
            }
        }

    /**
     * RTT ICMP echo в мс или null. Шлём через INET4 SOCK_DGRAM IPPROTO_ICMP — без
     * CAP_NET_RAW. Echo-reply не сверяем: берём первый принятый пакет; по таймауту
     * приёма — null.
     *
     * Если raw-сокет запрещён (EACCES/EPERM), дальше используется /system/bin/ping.
     */
    suspend fun measureIcmp(host: String, timeoutMs: Int): Long? = withContext(Dispatchers.IO) {
        if (host.isBlank()) return@withContext null
        // rawIcmpUnavailable — sticky-флаг: после EACCES/EPERM из raw-сокета каждый
        // замер идёт сразу в execPing().
        if (!rawIcmpUnavailable) {
            try {
                return@withContext rawIcmpPing(host, timeoutMs)
            } catch (e: ErrnoException) {
                if (e.errno == OsConstants.EACCES ||
                    e.errno == OsConstants.EPERM
                ) {
                    rawIcmpUnavailable = true
                }
                // иные errno — замер не удался.
            } catch (_: Exception) {
                // прочие ошибки — замер не удался.
            }
            // On the call that first hits EACCES/EPERM, the flag is now set, so this same call
            // falls through to execPing. Other failures return null with no fallback.
            if (!rawIcmpUnavailable) return@withContext null
        }
        execPing(host, timeoutMs)
    }

    /** Sticky-флаг: true после первого EACCES/EPERM из raw-сокета — дальше только execPing. */
    @Volatile private var rawIcmpUnavailable: Boolean = false

    /**
     * ICMPv4 echo через INET4 SOCK_DGRAM IPPROTO_ICMP — минуя CAP_NET_RAW.
     *
     * Бросает `android.system.ErrnoException`, если сокет запрещён; для не-IPv4
     * адреса и по таймауту приёма возвращает null.
     */
    private fun rawIcmpPing(host: String, timeoutMs: Int): Long? {
        val addr = InetAddress.getByName(host)
        // A non-IPv4 address returns null without throwing, so it never sets rawIcmpUnavailable.
        // Name resolution happens before the clock starts and is not counted.
        if (addr !is Inet4Address) return null
        val fd = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP)
        try {
            Os.setsockoptTimeval(
                fd,
                OsConstants.SOL_SOCKET,
                OsConstants.SO_RCVTIMEO,
                StructTimeval.fromMillis(timeoutMs.toLong()),
            )
            // The ICMP identifier field is 16 bits, so the pid is masked to fit.
            val ident = android.os.Process.myPid() and 0xFFFF
            val req = buildEchoRequest(ident, seq = 1)
            val start = System.nanoTime()
            Os.sendto(fd, req, 0, req.size, 0, addr, 0)
            val buf = ByteArray(1500)
            try {
                // The reply is not matched against ident/seq. Whatever packet arrives first ends
                // the measurement.
                Os.recvfrom(fd, buf, 0, buf.size, 0, null)
            } catch (e: ErrnoException) {
                // EAGAIN here means SO_RCVTIMEO expired, which counts as a missed measurement. Any
                // other errno propagates to measureIcmp.
                if (e.errno == OsConstants.EAGAIN) return null // receive timeout
                throw e
            }
            return (System.nanoTime() - start) / 1_000_000
        } finally {
            runCatching { Os.close(fd) }
        }
    }

    /** ICMP echo-request: 8-байтный header + 12-байтный payload, checksum. */
    private fun buildEchoRequest(ident: Int, seq: Int): ByteArray {
        val payload = "welnovex-ping".toByteArray(Charsets.UTF_8)
        val buf = ByteArray(8 + payload.size)
        buf[0] = 8 // type = echo request
        buf[1] = 0 // code
        buf[4] = (ident ushr 8).toByte()
        buf[5] = ident.toByte()
        buf[6] = (seq ushr 8).toByte()
        buf[7] = seq.toByte()
        System.arraycopy(payload, 0, buf, 8, payload.size)
        // Bytes 2 and 3 are still zero at this point. The checksum must be computed over a zeroed
        // checksum field and only then written in.
        val cs = icmpChecksum(buf)
        buf[2] = (cs ushr 8).toByte()
        buf[3] = cs.toByte()
        return buf
    }

    /** RFC 1071 one's-complement checksum. */
    private fun icmpChecksum(data: ByteArray): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < data.size) {
            // Words are read big-endian: the first byte is the high half, matching network order
            // of the header fields.
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        // An odd trailing byte is summed as the high byte of a word whose low byte is zero. With
        // the 12-byte payload the buffer is 20 bytes, so this branch is not reached here.
        if (i < data.size) sum += (data[i].toInt() and 0xFF) shl 8
        // Fold carries back into the low 16 bits until none remain, for example 0x12345 becomes
        // 0x2345 + 0x1 = 0x2346. The loop then returns the one's complement of that sum.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * /system/bin/ping subprocess — запасной путь, когда raw ICMP-сокет запрещён.
     * RTT берётся из `time=` в выводе ping.
     */
    private fun execPing(host: String, timeoutMs: Int): Long? = try {
        // Rounds milliseconds up to whole seconds, at least 1. For example 1500 becomes 2, and 0
        // becomes 1.
        val waitS = ((timeoutMs + 999) / 1000).coerceAtLeast(1)
        val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", waitS.toString(), host)
            .redirectErrorStream(true)
            .start()
        // readText returns only at end of stream, so the waitFor limit below (waitS + 1, for
        // example 3 s) applies after the output has been consumed.
        val out = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(waitS + 1L, TimeUnit.SECONDS)) {
            process.destroy(); null
        } else {
            // Accepts both "time=23.6" and "time<1". The value is rounded, so 23.6 gives 24 ms.
            // With no match, the result is null.
            Regex("""time[=<]\s*([0-9.]+)""").find(out)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.roundToLong()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Работает ли ICMP с этого устройства: пингуем якорные IP (не домены, чтобы не
     * зависеть от DNS). Результат кэшируется на [ICMP_ANCHOR_TTL_MS].
     */
    suspend fun icmpWorksHere(log: (String) -> Unit): Boolean {
        val now = System.currentTimeMillis()
        // Both success and failure are cached for the TTL. icmpAnchorAt starts at 0, so the first
        // call always probes.
        if (now - icmpAnchorAt < ICMP_ANCHOR_TTL_MS) return icmpAnchorOk
        var ok = false
        for (anchor in ICMP_ANCHORS) {
            currentCoroutineContext().ensureActive()
            if (measureIcmp(anchor, ICMP_ANCHOR_TIMEOUT_MS) != null) {
                ok = true
                break
            }
        }
        icmpAnchorOk = ok
        // The timestamp is taken after probing, so the TTL counts from when the check finished.
        icmpAnchorAt = System.currentTimeMillis()
        log(
            if (ok) "ping: ICMP на этом устройстве работает — молчащие hy2-серверы можно сразу считать недоступными"
            else "ping: ICMP недоступен (заблокирован устройством/сетью) — hy2-серверы проверяем полной пробой"
        )
        return ok
    }

    /** Время TCP-коннекта к основному эндпоинту сервера. */
    suspend fun tcpReachability(server: ServerProfile, timeoutMs: Int = TCP_CONNECT_TIMEOUT_MS): Long? {
        val primary = primaryTarget(server) ?: return null
        return measureTcpConnect(primary.host, primary.port, timeoutMs)
    }

    /** Первый не-fallback эндпоинт, иначе первый любой. */
    private fun primaryTarget(server: ServerProfile): PingEndpoint? {
        val targets = server.pingTargets()
        return targets.firstOrNull { !it.fallback } ?: targets.firstOrNull()
    }

    /**
     * Серия замеров RTT к основному эндпоинту:
     *  - hy2 → [measureIcmp] на его хосте;
     *  - остальные протоколы → TCP-коннект ([measureTcpConnect]).
     *
     * Метод определяется протоколом сервера. Серия обрывается досрочно по
     * [PingSeriesPolicy.shouldStop]; между замерами пауза [MEASURE_INTERVAL_MS].
     *
     * RTT — медиана, если успешных замеров не меньше [MIN_SUCCESSFUL_SAMPLES];
     * иначе `(—/N)`.
     */
    suspend fun measureServerPing(
        server: ServerProfile,
        attempts: Int = MEASURE_ATTEMPTS,
        log: (String) -> Unit,
    ): RttResult {
        val isIcmp = server.protocol == ProxyProtocol.HYSTERIA2
        val method = if (isIcmp) "ICMP" else "TCP"
        val primary = primaryTarget(server)
        if (primary == null || primary.host.isBlank()) {
            log("ping[RTT] «${server.name}» → нет адреса")
            // Here the attempts field holds the requested count, not the number done, because no
            // measurement was made.
            return RttResult(null, 0, attempts, method)
        }
        val samples = ArrayList<Long>(attempts)
        var done = 0
        while (done < attempts) {
            currentCoroutineContext().ensureActive()
            val rtt = when {
                isIcmp -> measureIcmp(primary.host, ICMP_TIMEOUT_MS)
                else -> measureTcpConnect(primary.host, primary.port, TCP_CONNECT_TIMEOUT_MS)
            }
            if (rtt != null) samples += rtt
            done++
            if (PingSeriesPolicy.shouldStop(samples.size, done, attempts)) break
            delay(MEASURE_INTERVAL_MS)
        }
        if (samples.isEmpty() && done < attempts) {
            log("ping[$method] «${server.name}» → нет ответа $done/$attempts подряд → досрочно")
        }
        // Меньше MIN_SUCCESSFUL_SAMPLES успешных — RTT не выставляем.
        if (samples.size < MIN_SUCCESSFUL_SAMPLES) {
            log("ping[$method] «${server.name}» → успешных ${samples.size}/$done (< $MIN_SUCCESSFUL_SAMPLES) → «—»")
            return RttResult(null, samples.size, done, method)
        }
        samples.sort()
        // For even counts this takes the upper middle element: [10, 20, 30, 40] gives 30. For [10,
        // 20, 30] it gives 20.
        val median = samples[samples.size / 2]
        log("ping[$method] «${server.name}» → $median ms (медиана ${samples.size}/$done)")
        return RttResult(median, samples.size, done, method)
    }

    /**
     * Проверка, что сервер реально пропускает трафик: HTTP-проба через SOCKS
     * активного туннеля либо временного тест-ядра. Возвращает [GateResult] с
     * вердиктом и временем успешного ответа.
     */
    suspend fun gateCheck(
        server: ServerProfile,
        liveSocksPort: Int?,
        log: (String) -> Unit,
    ): GateResult {
        // TCP-предпроверка только для не-hy2: hy2 работает по UDP.
        if (server.protocol != ProxyProtocol.HYSTERIA2) {
            val primary = primaryTarget(server)
            // A missing endpoint fails the check the same way as a failed connect.
            if (primary == null || measureTcpConnect(primary.host, primary.port, TCP_PRECHECK_TIMEOUT_MS) == null) {
                log("gate «${server.name}» → нет: предпроверка TCP не прошла (${primary?.host}:${primary?.port})")
                return GateResult(alive = false, elapsedMs = null)
            }
        }
        // Есть живой туннель — проба через его SOCKS-порт; иначе поднимаем тест-ядро
        // и останавливаем его после пробы.
        return if (liveSocksPort != null) {
            runGate(server, liveSocksPort, " (активный тоннель)", log)
        } else {
            val config = XrayConfigBuilder.probeConfig(server)
            // NonCancellable: старт ядра и регистрация его порта не прерываются отменой.
            val port = withContext(NonCancellable + Dispatchers.IO) {
                try {
                    // Only positive ports are registered. Non-positive results have nothing to
                    // stop.
                    Xray.startProbeInstance(config).toInt().also { if (it > 0) liveProbePorts += it }
                } catch (e: Exception) {
                    log("gate «${server.name}» → нет: ошибка старта тест-ядра: ${e.javaClass.simpleName}: ${e.message}")
                    START_THREW
                }
            }
            // This must be checked before port <= 0, because START_THREW is also negative. The
            // separate check avoids a second log line after the exception was already logged.
            if (port == START_THREW) {
                GateResult(alive = false, elapsedMs = null)
            } else if (port <= 0) {
                log("gate «${server.name}» → нет: тест-ядро не поднялось (порт $port)")
                GateResult(alive = false, elapsedMs = null)
            } else if (port in XrayConfigBuilder.RESERVED_PORTS) {
                // Тест-ядро получило зарезервированный порт туннеля — не пробуем, освобождаем.
                log("gate «${server.name}» → пропущен: тест-ядро получило порт туннеля ($port) — освобождаю")
                stopProbeInstance(port)
                GateResult(alive = false, elapsedMs = null)
            } else {
                // The finally block stops the core even when runGate throws or is cancelled.
                try {
                    runGate(server, port, "", log)
                } finally {
                    stopProbeInstance(port)
                }
            }
        }
    }

    /** HTTP-проба через SOCKS-порт [port] под общим потолком [GATE_TOTAL_TIMEOUT_MS]. */
    private suspend fun runGate(
        server: ServerProfile,
        port: Int,
        tunnel: String,
        log: (String) -> Unit,
    ): GateResult =
        withTimeoutOrNull(GATE_TOTAL_TIMEOUT_MS) {
            val probe = httpGate(port, HTTP_TIMEOUT_MS)
            val code = probe.code
            if (code != null && code in 200..299) {
                log("gate «${server.name}»$tunnel → жив: HTTP $code, ${probe.ms}мс")
                GateResult(alive = true, elapsedMs = probe.ms)
            } else {
                // Any non-2xx code, for example 301, counts as not alive.
                val detail = code?.let { "HTTP $it (ожидался 2xx/204)" } ?: "HTTP-проба не достучалась: ${probe.error}"
                log("gate «${server.name}»$tunnel → нет: $detail")
                GateResult(alive = false, elapsedMs = null)
            }
        } ?: run {
            log("gate «${server.name}» → нет: таймаут (>${GATE_TOTAL_TIMEOUT_MS}мс)")
            GateResult(alive = false, elapsedMs = null)
        }

    /** HTTP GET [HTTP_PROBE_URL] через локальный SOCKS-порт. */
    private suspend fun httpGate(socksPort: Int, timeoutMs: Int): HttpProbe {
        val socksProxy = Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress.createUnresolved("127.0.0.1", socksPort),
        )
        val client = OkHttpClient.Builder()
            .proxy(socksProxy)
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder()
            .url(HTTP_PROBE_URL)
            .header("User-Agent", SubscriptionFetcher.ANDROID_UA)
            .get()
            .build()
        return httpGet(client, request)
    }

    /**
     * Один асинхронный запрос без повторов; отмена корутины отменяет вызов.
     */
    private suspend fun httpGet(client: OkHttpClient, req: Request): HttpProbe =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(req)
            val t0 = System.nanoTime()
            // Registered before enqueue, so a cancellation at any point cancels the OkHttp call.
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The callback can still fire after cancellation. The isActive check skips
                    // resuming a continuation that is already finished.
                    if (cont.isActive) cont.resume(HttpProbe(code = null, ms = null, error = "${e.javaClass.simpleName}: ${e.message ?: "?"}"))
                }
                override fun onResponse(call: Call, response: Response) {
                    // Time is taken when headers arrive. The body is never read, and close
                    // releases the connection.
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    val code = response.code
                    response.close()
                    if (cont.isActive) cont.resume(HttpProbe(code = code, ms = ms, error = null))
                }
            })
        }

    /** Итог [gateCheck]: [alive] ⇔ HTTP-проба прошла 2xx; [elapsedMs] = её время. */
    data class GateResult(val alive: Boolean, val elapsedMs: Long?)

    /** Результат HTTP-пробы: код либо причина сбоя, и время (если дошли). */
    private data class HttpProbe(val code: Int?, val ms: Long?, val error: String?)

    /** Итог [measureServerPing]: медиана (или null), число успешных замеров, попыток и метод. */
    data class RttResult(val medianMs: Long?, val samples: Int, val attempts: Int, val method: String) {
        /**
         * True with even one successful sample, even though medianMs stays null below
         * MIN_SUCCESSFUL_SAMPLES.
         */
        val answered: Boolean
            get() = samples > 0
    }

    /** Число зарегистрированных тест-ядер. */
    fun liveProbeCount(): Int = liveProbePorts.size

    /**
     * Синхронно останавливает все зарегистрированные тест-ядра и возвращает число
     * успешно остановленных. В лог пишет только при непустом реестре.
     */
    fun stopAllProbeInstancesBlocking(log: (String) -> Unit): Int {
        // Iterating a synchronizedSet needs its lock, so a copy is taken under it. The stops then
        // run without holding the lock.
        val live = synchronized(liveProbePorts) { liveProbePorts.toList() }
        if (live.isEmpty()) return 0
        log("[probe] принудительно останавливаю тест-ядра: ${live.size}")
        var freed = 0
        for (port in live) {
            // A port is removed from the registry even if stopping it throws. Only stops that did
            // not throw are counted in freed.
            try { Xray.stopProbeInstance(port.toLong()); freed++ } catch (_: Throwable) {}
            liveProbePorts.remove(port)
        }
        return freed
    }

    /**
     * Останавливает тест-ядро на [port], если оно ещё в реестре [liveProbePorts].
     */
    private suspend fun stopProbeInstance(port: Int) {
        // If the port was already removed, for example by stopAllProbeInstancesBlocking, nothing
        // is done.
        if (!liveProbePorts.remove(port)) return
        // NonCancellable lets the stop run from a finally block after cancellation.
        withContext(NonCancellable + Dispatchers.IO) {
            // Остановка best-effort: любые ошибки глушатся.
            try { Xray.stopProbeInstance(port.toLong()) } catch (_: Throwable) {}
        }
    }
}
