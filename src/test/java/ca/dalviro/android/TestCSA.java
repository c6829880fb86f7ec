package ca.dalviro.android;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric does not run the manifest's ContentProviders, so FirebaseInitProvider never
 * initialises the default FirebaseApp before Application.onCreate as it does on a device. This
 * subclass (named in src/test/resources/robolectric.properties) does it first, from the
 * google_app_id ... strings in res/values, and points the app's server setting (csa.server) at
 * the stand-in server before CSA builds its clients.
 */
public class TestCSA extends CSA {
    @Override
    public void onCreate() {
        TestServer.start();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
