package ca.dalviro.android;

import ca.dalviro.standin.StandInServer;

/**
 * Starts the stand-in server (stubs/server) once per test class loader on a free loopback port and
 * points the app's server setting, the system property csa.server, at it.
 */
public final class TestServer {
    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("csa.server", server.apiBase());
        }
        return server;
    }
}
