/*
 * Exposes static native calls that start and stop one main instance and separate probe instances,
 * each from a config string.
 */
package ru.welnovex.connect.xray;

import go.Seq;

public abstract class Xray {
    private Xray() {
    }

    /**
     * Empty; calling it loads the class and so runs the static initializer.
     */
    public static void touch() {
    }

    public static native boolean isRunning();

    public static native void setAssetPath(String path);

    public static native void setLogger(Logger logger);

    /**
     * The returned handle is the value stopProbeInstance takes.
     */
    public static native long startProbeInstance(String config);

    public static native void startXray(String config) throws Exception;

    public static native void stopProbeInstance(long handle);

    public static native void stopXray() throws Exception;

    private static native void _init();

    private static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyLogger(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native void log(String message);
    }

    static {
        // Seq is touched before _init runs the native setup.
        Seq.touch();
        _init();
    }
}
