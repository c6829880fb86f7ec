package ca.dalviro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.standin.StandInServer;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) once per test class loader on a free loopback port and
 * points the app's server setting, the system property csa.server, at it; and holds what the tests
 * against it share: waiting for background work, and a session opened on the server.
 */
public final class TestServer {
    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("csa.server", server.apiBase());
        }
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; background work goes on meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in on the server and keeps what the login screen keeps (session, account ids, account
     * row), without the screen and the first sync it starts. Returns the user id.
     */
    public static int logIn(String email, String password) throws IOException {
        JsonObject result = Utils.checkForErrors(
                RestClient.getInstance().loginService.loginUser(email, password).execute().body());
        int userId = result.get("UserId").getAsInt();
        CSA.getInstance().mSessionManager.createLoginSession(userId, result.get("access_token").getAsString());
        CSA.getInstance().mSessionManager.setAccountId(result.get("AccountId").getAsInt());
        CSA.getInstance().mSessionManager.setAccountApplicationId(result.get("AccountApplicationId").getAsInt());
        Accounts account = new Accounts();
        account.setUserId(userId);
        account.setAccountId(result.get("AccountId").getAsInt());
        account.setAccountApplicationId(result.get("AccountApplicationId").getAsInt());
        account.setEmail(email);
        account.setFirstName(result.get("FirstName").getAsString());
        account.setLastName(result.get("LastName").getAsString());
        DatabaseHelper.getInstance(CSA.getInstance()).saveAccount(account);
        return userId;
    }

    /** Registers a fresh account (one that owns nothing), password "secret9". Returns its email. */
    public static String registerNewUser() throws IOException {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        RestClient.getInstance().loginService.registerUser(email, "secret9", "secret9", "New", "User").execute();
        return email;
    }

    /** Registers a fresh account (one that owns nothing) and logs in with it. Returns the user id. */
    public static int logInNewUser() throws IOException {
        return logIn(registerNewUser(), "secret9");
    }
}
