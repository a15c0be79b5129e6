/*
 * Exercises GallerySwipe, the pager opened by tapping a photo in the gallery tab, against the site
 * from Site.start. The tests check four things. Likes are read from and toggled on the server and
 * survive reopening. A slow like reply for a page already left is not shown. The quality choice
 * changes the requested size and is kept in preferences. Save, share, options, pinch zoom and
 * close all work.
 */
package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class GallerySwipeTest {

    /**
     * Every opened screen goes through Site.settle before its state is read.
     */
    private static GallerySwipe open(Intent intent) throws Exception {
        GallerySwipe swipe = Robolectric.buildActivity(GallerySwipe.class, intent).setup().get();
        Site.settle();
        return swipe;
    }

    private static String text(GallerySwipe swipe, int id) {
        return ((TextView) swipe.findViewById(id)).getText().toString();
    }

    private static int likeIcon(GallerySwipe swipe) {
        return shadowOf(((ImageView) swipe.findViewById(R.id.galLikesImg)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likesAreReadAndToggledOnTheSite() throws Exception {
        SiteServer server = Site.start();
        Intent intent = GalleryTest.tapPhoto(1);
        GallerySwipe swipe = open(intent);
        // tapPhoto(1) opens the second of two photos, shown as "2/2"; with no likes yet the count
        // label is empty.
        assertEquals("2/2", text(swipe, R.id.galNum));
        assertEquals("", text(swipe, R.id.galLikes));
        assertTrue(server.requests.contains("/uploads/w-480/park-sky.jpg?app=1"));

        swipe.findViewById(R.id.likes).performClick();
        // Photo 502 is the one tapped at position 1; the like is sent in the background, so the
        // test polls the server count.
        assertTrue(Site.waitFor(() -> server.likes("502") == 1));
        assertTrue(server.likes("502", "exampleuser", ""));
        assertEquals("1 אהבו", text(swipe, R.id.galLikes));
        assertEquals(R.drawable.like_full, likeIcon(swipe));

        // A fresh activity must read the liked state from the site, not from the previous
        // instance.
        GallerySwipe again = open(intent);
        assertEquals("1 אהבו", text(again, R.id.galLikes));
        assertEquals(R.drawable.like_full, likeIcon(again));
        again.findViewById(R.id.likes).performClick();
        // A second click removes the like: the count drops to 0, the label empties and the plain
        // icon returns.
        assertTrue(Site.waitFor(() -> server.likes("502") == 0));
        assertEquals("", text(again, R.id.galLikes));
        assertEquals(R.drawable.like, likeIcon(again));

        ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(0);
        assertEquals("1/2", text(again, R.id.galNum));
    }

    @Test
    public void aLateLikeReplyForThePageLeftIsNotShown() throws Exception {
        SiteServer server = Site.start();
        Intent intent = GalleryTest.tapPhoto(0);
        open(intent).findViewById(R.id.likes).performClick();
        assertTrue(Site.waitFor(() -> server.likes("501") == 1));

        // A semaphore with no permits, handed to the server as likeGate; the releases below open
        // it.
        Semaphore gate = new Semaphore(0);
        server.likeGate = gate;
        try {
            // Taken before the activity starts, so that exactly this run's two reads are counted.
            int reads = likeReads(server);
            GallerySwipe swipe = Robolectric.buildActivity(GallerySwipe.class, intent).setup().get();
            ((ViewPager) swipe.findViewById(R.id.view_pager)).setCurrentItem(1);
            // Releasing only after switching to page 1 means the first page's reply comes back
            // after that page was left.
            gate.release();
            // The second page's read is sent only after the first page's reply is posted.
            assertTrue(Site.waitFor(() -> likeReads(server) == reads + 2));
            shadowOf(Looper.getMainLooper()).idle();
            // Page 1 shows photo 502, which has no likes, so the single like of photo 501 must not
            // appear.
            assertEquals("", text(swipe, R.id.galLikes));
            assertEquals(R.drawable.like, likeIcon(swipe));
        } finally {
            // Clearing the gate and releasing again lets any request still waiting finish before
            // the next test.
            server.likeGate = null;
            gate.release();
            Site.settle();
        }
    }

    private static int likeReads(SiteServer server) {
        // Copied first so the count does not iterate the live request list while the server may
        // still be adding to it.
        return Collections.frequency(new ArrayList<>(server.requests), "/app/get_likes.php");
    }

    @Test
    public void qualityToggleAsksForTheOtherSizeAndIsKept() throws Exception {
        SiteServer server = Site.start();
        Intent intent = GalleryTest.tapPhoto(0);
        GallerySwipe swipe = open(intent);
        swipe.findViewById(R.id.hq).performClick();
        // Turning quality on asks for the "n" size of the photo instead of "w-480".
        assertTrue(Site.waitFor(() -> server.requests.contains("/uploads/n/park-green.jpg?app=1")));
        // The getInt defaults here and below are the opposite of the expected values, so a missing
        // key fails the check.
        assertEquals(1, AppUtils.getPreferences(swipe).getInt("hq", 0));

        GallerySwipe again = open(intent);
        // Reopening shows the stored choice as the filled hq icon.
        assertEquals(R.drawable.hq_full,
                shadowOf(((ImageView) again.findViewById(R.id.hqImg)).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.hq).performClick();
        assertEquals(0, AppUtils.getPreferences(again).getInt("hq", 1));
    }

    @Test
    public void savesSharesOffersOptionsZoomsAndCloses() throws Exception {
        GallerySwipe swipe = open(GalleryTest.tapPhoto(0));
        swipe.findViewById(R.id.download).performClick();
        assertEquals("התמונה נשמרה בהצלחה לגלריית התמונות שלך", ShadowToast.getTextOfLatestToast());

        swipe.findViewById(R.id.shareImg).performClick();
        Intent share = shadowOf(swipe).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

        // Calling onCreateOptionsMenu directly opens the options dialog, whose first item saves
        // the photo.
        swipe.onCreateOptionsMenu(null);
        ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("שמור תמונה", options.getItems()[0].toString());
        options.clickOnItem(0);
        assertEquals("נשמר בהצלחה", ShadowToast.getTextOfLatestToast());

        ZoomImageView page = (ZoomImageView) ((ViewPager) swipe.findViewById(R.id.view_pager)).getChildAt(0);
        pinch(page);
        // Only a zoom above 1x switches ZoomImageView to MATRIX, so this shows the pinch zoomed
        // in.
        assertEquals(ImageView.ScaleType.MATRIX, page.getScaleType());

        swipe.findViewById(R.id.closeImg).performClick();
        assertTrue(swipe.isFinishing());
    }

    /** Two fingers moving apart across the view. */
    private static void pinch(ImageView view) {
        // Both pointers start at (160, 160) and move apart by 60 px per step along the diagonal,
        // up to 300, so the span grows with every event.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 160, 0));
        for (int d = 0; d <= 300; d += 60) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
            a.x = a.y = 160 - d;
            b.x = b.y = 160 + d;
            // The first two-finger event is POINTER_DOWN for pointer index 1; the rest are moves.
            int action = d == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(t, t += 20, action, 2, ids,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
