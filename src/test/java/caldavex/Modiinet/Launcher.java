/*
 * Runs the launch path inside a Robolectric test and prints what a user would see. start starts a
 * site only when none is configured, then lets Site.splash produce the intent the splash screen
 * starts. It builds that activity by class name, waits for it to settle and walks its view tree. A
 * screenshot is written when the shot property names a file.
 */
package caldavex.Modiinet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user does, at SplashScreen, against the site's stand-in, and prints what the
 * opened screen shows. Run: mvn -B -q test -Dtest=Launcher [-Dlink=URL] [-Dshot=FILE.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // When site.url is set, AppUtils.getSiteUrl uses it and no site is started here.
        if (System.getProperty("site.url") == null) {
            Site.start();
        }
        String link = System.getProperty("link", "");
        // An empty link property is passed as null, meaning no link.
        Intent next = Site.splash(link.isEmpty() ? null : link);
        System.out.println("splash opened: " + next.getComponent().getClassName() + " link=" + next.getStringExtra("link"));

        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(AppCompatActivity.class), next).setup().get();
        // The wait's result is not asserted, so printing goes on even if the weather view never
        // becomes visible.
        Site.waitFor(() -> activity.findViewById(R.id.WeatherView).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);

        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("selected tab: " + activity.getSupportActionBar().getSelectedNavigationIndex());
        View root = activity.getWindow().getDecorView();
        print(root);

        String shot = System.getProperty("shot");
        if (shot != null) {
            // createBitmap needs a nonzero width and height, so the root must already be laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot);
        }
    }

    private static void print(View view) {
        // Hidden views, and everything under them, are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            // Checked before ViewGroup so that a WebView prints its last loaded URL and its
            // children are not walked.
            System.out.println("web view: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getGlobalVisibleRect(new Rect())) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
