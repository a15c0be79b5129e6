package caldavex.Modiinet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import site.SiteServer;

/** The site's stand-in on a local port, shared by every test, and the app's start from SplashScreen. */
final class Site {
    static SiteServer server;
    static String url;

    static synchronized SiteServer start() throws Exception {
        if (server == null) {
            server = SiteServer.start(0);
            url = "http://localhost:" + server.port() + "/";
        }
        System.setProperty("site.url", url);
        return server;
    }

    /** The intent SplashScreen starts after its delay, for an opening link (null: the launcher). */
    static Intent splash(String link) {
        Intent open = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, open).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** MainActivityNew as SplashScreen opens it, with its start-up checks done. */
    static ActivityController<MainActivityNew> openMain(String link) throws Exception {
        start();
        ActivityController<MainActivityNew> main = Robolectric.buildActivity(MainActivityNew.class, splash(link)).setup();
        waitFor(() -> main.get().findViewById(R.id.WeatherView).isShown());
        return main;
    }

    /** Waits for the app's AsyncTasks to finish and their results to reach the main thread. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock too, until the condition holds (30 s at most). */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
