/*
 * Static helpers that derive every site address from one base URL and expose the app's shared
 * preferences file, which is named after the package and opened in private mode.
 */
package caldavex.Modiinet;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Site address, app version, preferences and API credentials shared by the activities.
 */
public final class AppUtils {

    private static final String DEFAULT_SITE_URL = "https://portal.example/";

    // Must match android:versionName in AndroidManifest.xml; callers are static field
    // initialisers with no Context to read it from the package.
    private static final String VERSION = "1.0";

    private AppUtils() {
    }

    /**
     * The "site.url" system property when set, else the default; always ends with "/".
     */
    public static String getSiteUrl() {
        String url = System.getProperty("site.url", DEFAULT_SITE_URL);
        // Adding the slash lets callers append relative paths such as "app/upload_image.php"
        // directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getVersion() {
        return VERSION;
    }

    public static SharedPreferences getPreferences(Context context) {
        // Any Context of this app gets the same preferences file, so values written by one
        // activity are read by the others.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getUploadUrl() {
        return getSiteUrl() + "app/upload_image.php";
    }

    public static String getPassword() {
        return "YOUR_API_PASSWORD";
    }

    public static String getUserName() {
        return "YOUR_API_USERNAME";
    }
}
