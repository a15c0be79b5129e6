/*
 * Drives an article's image viewer from start to finish. A link passed to the home tab's WebView
 * client starts ArticleGallery with the pictures. The gallery then pages, asks for storage
 * permission before sharing, and closes. Permission results are fed straight into
 * onRequestPermissionsResult to cover both the denied and the granted path.
 */
package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleGalleryTest {

    @Test
    public void articleImagesLoadAndShareAfterPermission() throws Exception {
        SiteServer server = Site.start();
        MainActivityNew main = Site.openMain(null).get();
        // A JSON array of objects with one href per picture, URL-encoded into the pics parameter.
        String pics = "[{\"href\":\"" + Site.url + "uploads/n/park-green.jpg\"},{\"href\":\"" + Site.url
                + "uploads/n/park-sky.jpg\"},{\"href\":\"" + Site.url + "uploads/n/race-red.jpg\"}]";
        shadowOf(MainScreenTest.webView(main, MainActivityNew.HomeFragment.class)).getWebViewClient()
                .shouldOverrideUrlLoading(null, Site.url + "mobile2/imageviewer?num=1&pics=" + Uri.encode(pics));
        // The intent the link started is taken from the shadow and then used to build the gallery
        // activity.
        Intent intent = shadowOf(main).getNextStartedActivity();

        ArticleGallery gallery = Robolectric.buildActivity(ArticleGallery.class, intent).setup().get();
        // num=1 selects the second of three pictures, so the counter reads "2/3".
        assertEquals("2/3", ((TextView) gallery.findViewById(R.id.galNum)).getText().toString());
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        ImageView page = (ImageView) pager.getChildAt(1);
        // Waits until the second picture has been requested from the site and its page holds a
        // drawable whose class is other than BitmapDrawable.
        assertTrue(Site.waitFor(() -> server.requests.contains("/uploads/n/park-sky.jpg") && page.getDrawable().getClass() != BitmapDrawable.class));
        pager.setCurrentItem(2);
        assertEquals("3/3", ((TextView) gallery.findViewById(R.id.galNum)).getText().toString());

        gallery.findViewById(R.id.shareImg).performClick();
        assertEquals(225, shadowOf(gallery).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // 225 must match the request code that the share button used.
        gallery.onRequestPermissionsResult(225, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", ShadowToast.getTextOfLatestToast());

        shadowOf(gallery.getApplication()).grantPermissions(storage);
        gallery.onRequestPermissionsResult(225, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());

        gallery.findViewById(R.id.closeImg).performClick();
        assertTrue(gallery.isFinishing());
    }
}
