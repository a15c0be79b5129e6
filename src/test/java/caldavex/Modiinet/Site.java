package caldavex.Modiinet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import site.SiteServer;

/** The site's stand-in on a local port, shared by every test; and waiting for the app's background work. */
final class Site {
    static SiteServer server;

    static synchronized SiteServer start() throws Exception {
        if (server == null) {
            server = SiteServer.start(0);
            System.setProperty("site.url", "http://127.0.0.1:" + server.port() + "/");
        }
        return server;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
