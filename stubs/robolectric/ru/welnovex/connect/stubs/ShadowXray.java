// Stand-in for the Xray core, the native (gomobile) library behind ru.welnovex.connect.xray.Xray:
// a Robolectric shadow (robolectric.properties "shadows=") of its native methods. A start reads the
// JSON config the app built, opens the config's SOCKS inbound (listen/port) and relays each SOCKS5
// CONNECT directly to its destination; there are no outbounds. Destinations off this machine are
// refused, so nothing leaves it. Log lines go to the Logger given to setLogger.
package ru.welnovex.connect.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import ru.welnovex.connect.xray.Logger;
import ru.welnovex.connect.xray.Xray;

@Implements(value = Xray.class, isInAndroidSdk = false)
public class ShadowXray {
    private static Logger logger;
    private static String assetPath;
    private static String lastConfig;
    private static Core core;
    private static final Map<Long, Core> probes = new HashMap<>();

    /** The config of the last startXray, for tests. */
    public static synchronized String lastConfig() {
        return lastConfig;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static synchronized boolean isRunning() {
        return core != null;
    }

    @Implementation
    protected static synchronized void setAssetPath(String path) {
        assetPath = path;
    }

    @Implementation
    protected static synchronized void setLogger(Logger l) {
        logger = l;
    }

    @Implementation
    protected static synchronized void startXray(String config) throws Exception {
        if (core != null) throw new Exception("core already running");
        core = new Core(config, "core");
        lastConfig = config;
    }

    @Implementation
    protected static synchronized void stopXray() {
        if (core == null) return;
        core.close();
        core = null;
    }

    /** The handle is the probe's SOCKS port. */
    @Implementation
    protected static synchronized long startProbeInstance(String config) throws Exception {
        Core probe = new Core(config, "probe");
        long handle = probe.server.getLocalPort();
        probes.put(handle, probe);
        return handle;
    }

    @Implementation
    protected static synchronized void stopProbeInstance(long handle) {
        Core probe = probes.remove(handle);
        if (probe != null) probe.close();
    }

    private static void log(String line) {
        Logger l;
        synchronized (ShadowXray.class) {
            l = logger;
        }
        if (l != null) l.log(line);
    }

    /** One running instance: the SOCKS inbound of a config and its relays. */
    private static final class Core {
        final String name;
        final boolean quiet;
        final ServerSocket server;
        final Set<Socket> open = ConcurrentHashMap.newKeySet();
        final Thread acceptor;

        Core(String config, String name) throws Exception {
            this.name = name;
            JSONObject root = new JSONObject(config);
            JSONObject logs = root.optJSONObject("log");
            // Only loglevel none silences lines here. Xray also drops lower-level lines under
            // warning or error, which this stub still writes.
            quiet = logs != null && "none".equals(logs.optString("loglevel"));
            JSONObject socks = null;
            JSONArray inbounds = root.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length() && socks == null; i++) {
                JSONObject in = inbounds.getJSONObject(i);
                // Only the first socks inbound is opened and every other inbound is ignored, while
                // Xray starts each inbound in its config.
                if ("socks".equals(in.optString("protocol"))) socks = in;
            }
            if (socks == null) throw new Exception("config has no socks inbound");
            // With no listen set this stub binds loopback, where Xray's default is all interfaces,
            // 0.0.0.0.
            String listen = socks.optString("listen", "127.0.0.1");
            int port = socks.getInt("port");
            server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName(listen), port));
            } catch (IOException e) {
                server.close();
                throw new Exception("listen tcp " + listen + ":" + port + ": " + e.getMessage(), e);
            }
            say("[Info] " + name + ": socks inbound listening on " + listen + ":" + port);
            acceptor = thread("accept", this::accept);
        }

        void say(String line) {
            if (!quiet) log(line);
        }

        void accept() {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    open.add(client);
                    thread("relay", () -> relay(client));
                } catch (IOException e) {
                    return;
                }
            }
        }

        void relay(Socket client) {
            Socket target = null;
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                if (in.readUnsignedByte() != 5) return;
                in.skipBytes(in.readUnsignedByte());
                // No-authentication is chosen whatever methods the client offers, so the inbound's
                // auth setting is ignored. Xray asks for a username and password when auth is
                // password.
                out.write(new byte[] {5, 0});
                in.readUnsignedByte();
                int cmd = in.readUnsignedByte();
                in.readUnsignedByte();
                int type = in.readUnsignedByte();
                String host;
                if (type == 1 || type == 4) {
                    byte[] a = new byte[type == 1 ? 4 : 16];
                    in.readFully(a);
                    host = InetAddress.getByAddress(a).getHostAddress();
                } else {
                    byte[] a = new byte[in.readUnsignedByte()];
                    in.readFully(a);
                    host = new String(a, StandardCharsets.US_ASCII);
                }
                int port = in.readUnsignedShort();
                if (cmd != 1) {
                    // UDP ASSOCIATE and BIND get reply 7 (command not supported) whatever the
                    // inbound's udp setting, while Xray's SOCKS inbound serves UDP ASSOCIATE when
                    // udp is enabled.
                    reply(out, 7);
                    return;
                }
                InetAddress address = localAddress(host);
                if (address == null) {
                    say("[Warning] " + name + ": rejected tcp:" + host + ":" + port + " (not this machine)");
                    reply(out, 2);
                    return;
                }
                target = new Socket();
                open.add(target);
                try {
                    target.connect(new InetSocketAddress(address, port), 10_000);
                } catch (IOException e) {
                    say("[Warning] " + name + ": tcp:" + host + ":" + port + ": " + e.getMessage());
                    reply(out, 5);
                    return;
                }
                reply(out, 0);
                say("[Info] " + name + ": accepted tcp:" + host + ":" + port);
                Socket t = target;
                Thread up = thread("relay-up", () -> pump(client, t));
                pump(t, client);
                up.join();
            } catch (IOException | InterruptedException e) {
                // The client or the target went away.
            } finally {
                close(client);
                if (target != null) close(target);
            }
        }

        void close() {
            try {
                server.close();
                // The port is free once the thread blocked in accept has let go of the socket.
                acceptor.join();
            } catch (IOException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (Socket s : open) close(s);
            say("[Info] " + name + ": stopped");
        }

        void close(Socket s) {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A literal loopback address or "localhost"; no name is looked up. */
    private static InetAddress localAddress(String host) throws IOException {
        boolean literal = host.matches("[0-9.]+") || host.contains(":");
        if (!literal && !host.equalsIgnoreCase("localhost")) return null;
        InetAddress a = InetAddress.getByName(host);
        return a.isLoopbackAddress() ? a : null;
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
            // Closed from the other side or by stop.
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread t = new Thread(body, "xray-stub-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
