// Robolectric takes Test<Application> from the class path in place of the manifest's
// WelnovexApplication: it puts a fresh device-keystore stand-in (DeviceKeyStore) in place before the
// app starts, for every test and every run under Robolectric, and lets the display's frames come as
// the clock advances, one a frame interval, as a real display does (else the orb's endless
// animation draws frame after frame without the clock moving, and the looper never idles). The
// device's network is up and validated, as WorkManager's network constraint reads it, and
// WorkManager starts with the app, as in a new process.
package ru.welnovex.connect.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Choreographer;
import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.work.impl.WorkManagerImpl;
import kotlin.coroutines.ContinuationInterceptor;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import ru.welnovex.connect.stubs.DeviceKeyStore;

public class TestWelnovexApplication extends WelnovexApplication {
    @Override
    public void onCreate() {
        DeviceKeyStore.install();
        ShadowChoreographer.setPaused(true);
        // The main thread's Choreographer and Compose's main dispatcher outlive a test, but not the
        // frame and the message they had asked for: else neither would come to this app.
        ReflectionHelpers.setField(Choreographer.getInstance(), "mFrameScheduled", false);
        Object composeMain = AndroidUiDispatcher.Companion.getMain().get(ContinuationInterceptor.Key);
        ReflectionHelpers.setField(composeMain, "scheduledFrameDispatch", false);
        ReflectionHelpers.setField(composeMain, "scheduledTrampolineDispatch", false);
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The previous app's work ends with it, as with its process.
        WorkManagerImpl previous = WorkManagerImpl.getInstance();
        if (previous != null) {
            try {
                previous.cancelAllWork().getResult().get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        super.onCreate();
    }
}
