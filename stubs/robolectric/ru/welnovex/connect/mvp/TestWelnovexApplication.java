// Robolectric takes Test<Application> from the class path in place of the manifest's
// WelnovexApplication: it puts a fresh device-keystore stand-in (DeviceKeyStore) in place before the
// app starts, for every test and every run under Robolectric.
package ru.welnovex.connect.mvp;

import ru.welnovex.connect.stubs.DeviceKeyStore;

public class TestWelnovexApplication extends WelnovexApplication {
    @Override
    public void onCreate() {
        DeviceKeyStore.install();
        super.onCreate();
    }
}
