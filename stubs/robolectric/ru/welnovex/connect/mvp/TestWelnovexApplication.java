// Robolectric takes Test<Application> from the class path in place of the manifest's
// WelnovexApplication: it puts a fresh device-keystore stand-in (DeviceKeyStore) in place before the
// app starts, for every test and every run under Robolectric, and lets the display's frames come as
// the clock advances, one a frame interval, as a real display does (else the orb's endless
// animation draws frame after frame without the clock moving, and the looper never idles).
package ru.welnovex.connect.mvp;

import org.robolectric.shadows.ShadowChoreographer;
import ru.welnovex.connect.stubs.DeviceKeyStore;

public class TestWelnovexApplication extends WelnovexApplication {
    @Override
    public void onCreate() {
        DeviceKeyStore.install();
        ShadowChoreographer.setPaused(true);
        super.onCreate();
    }
}
