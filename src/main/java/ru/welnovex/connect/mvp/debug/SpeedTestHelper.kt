package ru.welnovex.connect.mvp.debug

import android.util.Log
import java.io.IOException

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.config.XrayConfigBuilder
import ru.welnovex.connect.mvp.util.ServiceUrl

/**
 * Speed test utilities for measuring download throughput, either directly or
 * through the local SOCKS proxy of the VPN tunnel.
 */
object SpeedTestHelper {

    private const val TAG = "SpeedTest"

    /**
     * Download [bytes] from Cloudflare's speed test endpoint, through the tunnel if [viaTunnel].
     * Returns a report line with the measured speed in MB/s.
     */
    suspend fun measureDownload(label: String, bytes: Int = 5_000_000, viaTunnel: Boolean = true): String =
        withContext(Dispatchers.IO) {
            val url = ServiceUrl.of("https://speed.cloudflare.com/__down?bytes=$bytes")
            // The connect, read and whole-call limits bound how long a stalled test can block,
            // with the whole call capped at 120 seconds.
            val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)

            if (viaTunnel) {
                val proxy = Proxy(
                    Proxy.Type.SOCKS,
                    InetSocketAddress.createUnresolved("127.0.0.1", XrayConfigBuilder.SOCKS_PORT),
                )
                builder.proxy(proxy)
            }

            val client = builder.build()
            val mode = if (viaTunnel) "TUNNEL" else "DIRECT"

            try {
                var totalRead = 0L
                // The clock starts before the request is sent, so the elapsed time includes
                // connection setup and response headers as well as the body transfer.
                val startMs = System.currentTimeMillis()

                val request = Request.Builder().url(url).build()
                // A non-2xx status throws here and becomes a FAILED report in the catch below.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // A null body leaves totalRead at 0, which is still reported as OK.
                    response.body?.byteStream()?.use { stream ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = stream.read(buf)
                            if (n < 0) break
                            totalRead += n
                        }
                    }
                }

                val elapsedMs = System.currentTimeMillis() - startMs
                // Uses binary megabytes, so 5,000,000 bytes in 2000 ms gives 4.768 / 2.0 = 2.384
                // MB/s. An elapsed time of 0 ms reports 0.0.
                val speedMBps = if (elapsedMs > 0) (totalRead / 1024.0 / 1024.0) / (elapsedMs / 1000.0) else 0.0

                val result = String.format(
                    "[%s] %s OK: %d bytes / %d ms = %.3f MB/s",
                    label, mode, totalRead, elapsedMs, speedMBps,
                )
                VpnController.log("SpeedTest $result")
                Log.i(TAG, result)
                result
            } catch (e: Exception) {
                // A null exception message is formatted as the text null.
                val result = String.format(
                    "[%s] %s FAILED: %s: %s",
                    label, mode, e.javaClass.simpleName, e.message,
                )
                VpnController.log("SpeedTest $result")
                Log.e(TAG, result)
                result
            }
        }

    /**
     * Measure raw DNS resolution and TCP connect time (bypass HTTP).
     */
    suspend fun measureDnsConnect(label: String): String = withContext(Dispatchers.IO) {
        try {
            val t0 = System.currentTimeMillis()
            val addr = InetAddress.getByName(ServiceUrl.host("cloudflare.com"))
            // This measures only the blocking name lookup, which includes any system cache hit.
            val dnsMs = System.currentTimeMillis() - t0

            val t1 = System.currentTimeMillis()
            // Only the TCP handshake to port 443 is timed, with a 5000 ms limit, and the socket is
            // closed without sending data.
            Socket().use { s ->
                s.connect(InetSocketAddress(addr, 443), 5000)
            }
            val connectMs = System.currentTimeMillis() - t1

            val result = "[$label] DNS=${dnsMs}ms Connect=${connectMs}ms"
            Log.i(TAG, result)
            result
        } catch (e: Exception) {
            val result = "[$label] DNS/Connect FAILED: ${e.message}"
            Log.e(TAG, result)
            result
        }
    }
}
