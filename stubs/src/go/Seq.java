// Stand-in for the gomobile runtime class go.Seq, which the native Xray library
// (ru.welnovex.connect.xray.Xray) ships with. Only the members that Xray.java calls: there is no Go
// side here, so it only keeps the Java objects it is handed, by reference number.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private Seq() {
    }

    /** A Java object that the Go side holds by reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Object> refs = new HashMap<>();

    /** Loads this class; the real runtime sets itself up here. */
    public static void touch() {
    }

    public static synchronized void incGoRef(int refnum, Object obj) {
        refs.put(refnum, obj);
    }

    public static synchronized void trackGoRef(int refnum, Object obj) {
        refs.put(refnum, obj);
    }
}
