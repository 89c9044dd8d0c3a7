// Stand-in for the native hev TUN-to-SOCKS bridge (hev.htproxy.TProxyService, a JNI library): there
// is no TUN device here to read packets from. Start reads the YAML config file it is given and
// keeps it with the descriptor while running; stop drops them. Only the members
// vpn/WelnovexVpnService.kt calls.
package hev.htproxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class TProxyService {
    private TProxyService() {
    }

    private static String config;
    private static int tunFd = -1;

    public static synchronized void TProxyStartService(String configPath, int fd) {
        try {
            config = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("hev: cannot read config " + configPath, e);
        }
        tunFd = fd;
    }

    public static synchronized void TProxyStopService() {
        config = null;
        tunFd = -1;
    }
}
