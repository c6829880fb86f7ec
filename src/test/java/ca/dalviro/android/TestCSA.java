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
        mainThreadCallbacks();
        super.onCreate();
    }

    /**
     * Retrofit picks its platform once, by the JVM's name: only on "Dalvik" do Call.enqueue
     * callbacks come back on the main thread, as on a device (under Robolectric they would run on
     * OkHttp's threads and touch views from there). The name is lent while its class initialises.
     */
    private static void mainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestCSA.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
