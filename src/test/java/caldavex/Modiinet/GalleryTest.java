/*
 * Tests the gallery tab of MainActivityNew against the site from Site.start, and provides helpers
 * that GallerySwipeTest reuses to reach a photo. galleryTab selects the tab, openGallery taps a
 * gallery and waits for its photo grid, and tapPhoto returns the intent a photo tap starts. Each
 * helper builds on the previous one. The tests cover listing, opening and leaving a gallery, and
 * the storage permission result.
 */
package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The gallery tab of a started app, its galleries listed. */
    static MainActivityNew galleryTab() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        ActionBar bar = main.getSupportActionBar();
        // Tab index 2 is the gallery tab; its list loads in the background, hence the wait.
        bar.selectTab(bar.getTabAt(2));
        assertTrue(Site.waitFor(() -> main.findViewById(R.id.listViewGall).isShown()));
        return main;
    }

    /** Opens gallery number position from the list and waits for its photos. */
    static GridView openGallery(MainActivityNew main, int position) throws Exception {
        GridView list = main.findViewById(R.id.listViewGall);
        // performItemClick needs a view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        GridView photos = main.findViewById(R.id.gridViewGall);
        assertTrue(Site.waitFor(() -> photos.isShown() && photos.getAdapter() != null));
        return photos;
    }

    /** The intent a tap on a photo of the first gallery starts. */
    static Intent tapPhoto(int position) throws Exception {
        MainActivityNew main = galleryTab();
        GridView photos = openGallery(main, 0);
        photos.performItemClick(photos.getAdapter().getView(position, null, photos), position, 0);
        // The started activity is not run here; callers build GallerySwipe from this intent.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsGalleriesOpensOneAndBackReturns() throws Exception {
        SiteServer server = Site.start();
        MainActivityNew main = galleryTab();
        GridView list = main.findViewById(R.id.listViewGall);
        assertEquals(3, list.getAdapter().getCount());
        View tile = list.getAdapter().getView(0, null, list);
        assertEquals("אביב בפארק העירוני", ((TextView) tile.findViewById(R.id.txt)).getText().toString());
        ImageView image = tile.findViewById(R.id.imageView1);
        assertTrue(Site.waitFor(() -> image.getDrawable() != null));
        // The first tile's image is requested at size c-480 with app=1.
        assertTrue(server.requests.contains("/uploads/c-480/park-green.jpg?app=1"));

        GridView photos = openGallery(main, 1);
        assertEquals("טקס יום הזיכרון", ((TextView) main.findViewById(R.id.gallerySubTitle)).getText().toString());
        assertEquals("תושבי העיר התכנסו בכיכר המרכזית לטקס הזיכרון השנתי.",
                ((TextView) main.findViewById(R.id.gallerySubDes)).getText().toString());
        assertEquals(2, photos.getAdapter().getCount());
        // Building the view for position 1 starts loading its image, which the next line waits
        // for.
        photos.getAdapter().getView(1, null, photos);
        assertTrue(Site.waitFor(() -> server.requests.contains("/uploads/c-480/ceremony-white.jpg?app=1")));

        // Back inside an opened gallery returns to the list and hides the gallery header instead
        // of finishing the activity.
        main.onBackPressed();
        assertTrue(main.findViewById(R.id.listViewGall).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.gallerySubView).getVisibility());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void storagePermissionGrantReloadsAndDenialToasts() throws Exception {
        SiteServer server = Site.start();
        MainActivityNew main = galleryTab();
        // Opening the tab already requested storage permission with code 225.
        assertEquals(225, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Counts earlier gallery-list fetches so the check below needs exactly one more after the
        // grant.
        long before = server.requests.stream().filter(r -> r.endsWith("get_galleries.php")).count();
        main.onRequestPermissionsResult(225, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Site.waitFor(() -> server.requests.stream().filter(r -> r.endsWith("get_galleries.php")).count() == before + 1));

        // A denial, even after an earlier grant, still produces the explanatory toast.
        main.onRequestPermissionsResult(225, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("כדי להציג את הגלריה יש לאפשר שימוש בהרשאה 'אחסון'", ShadowToast.getTextOfLatestToast());
    }
}
