package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureActivityTest {
    private SiteServer server;
    private ActivityController<PictureActivity> controller;
    private PictureActivity form;

    @Before
    public void setUp() throws Exception {
        server = Site.start();
        MainActivityNew main = Site.openMain(null).get();
        main.findViewById(R.id.picBtn).performClick();
        controller = Robolectric.buildActivity(PictureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        form = controller.get();
    }

    /** Taps the slot, chooses the camera, grants its permissions and writes a photo where the camera would. */
    private ShadowActivity.IntentForResult takePhoto(int slot) throws Exception {
        form.findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(224, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.onRequestPermissionsResult(224, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/site/photos/park-green.jpg"), Paths.get(output.getPath()));
        return camera;
    }

    private int previewWidth(int slot) {
        return ((BitmapDrawable) ((ImageView) form.findViewById(slot)).getDrawable()).getBitmap().getWidth();
    }

    private void fill(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void send() throws Exception {
        form.findViewById(R.id.FrmBtn).performClick();
        Site.settle();
    }

    @Test
    public void reportWithCameraPhotoIsUploadedThenPosted() throws Exception {
        fill(R.id.editText1, "דנה כהן");
        fill(R.id.editText2, "dana@example.com");
        fill(R.id.editText3, "עץ נפל ברחוב הרצל");
        ShadowActivity.IntentForResult camera = takePhoto(R.id.photo1);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(800, previewWidth(R.id.photo1));

        form.findViewById(R.id.FrmBtn).performClick();
        ViewGroup container = form.findViewById(R.id.container);
        assertTrue(container.getChildAt(container.getChildCount() - 1).isShown());
        assertTrue(Site.waitFor(form::isFinishing));
        assertEquals("נשלח בהצלחה!", ShadowToast.getTextOfLatestToast());
        Map<String, String> report = server.reports.get(server.reports.size() - 1);
        assertEquals("דנה כהן", report.get("frmName"));
        assertEquals("עץ נפל ברחוב הרצל", report.get("frmText"));
        assertTrue(server.uploads.containsKey(report.get("frmPhoto")));
        assertEquals("", report.get("frmPhoto2"));
    }

    @Test
    public void cameraPhotoSurvivesTheFormBeingRecreated() throws Exception {
        takePhoto(R.id.photo3);
        form = controller.recreate().get();
        form.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(800, previewWidth(R.id.photo3));
    }

    @Test
    public void emptyFieldsAreNamedInOrderAndNothingIsPosted() throws Exception {
        int before = server.reports.size();
        send();
        assertEquals("חובה למלא את שמך המלא", ShadowToast.getTextOfLatestToast());
        fill(R.id.editText1, "דנה");
        send();
        assertEquals("חובה למלא כתובת מייל", ShadowToast.getTextOfLatestToast());
        fill(R.id.editText2, "dana@example.com");
        send();
        assertEquals("חובה לכתוב את תוכן הידיעה", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.reports.size());
    }

    @Test
    public void failedSendKeepsTheForm() throws Exception {
        fill(R.id.editText1, "דנה");
        fill(R.id.editText2, "dana@example.com");
        fill(R.id.editText3, "הודעה");
        System.setProperty("site.url", "http://localhost:1/");
        try {
            send();
        } finally {
            System.setProperty("site.url", Site.url);
        }
        assertEquals("התרחשה שגיאה, אנא נסה שנית", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals("הודעה", ((EditText) form.findViewById(R.id.editText3)).getText().toString());
    }

    @Test
    public void galleryPickAsksForStorageAndRefusesAnImageWithNoPath() throws Exception {
        form.findViewById(R.id.photo2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(228, shadowOf(form).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        form.onRequestPermissionsResult(228, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("כדי להשתמש בתמונות מהגלריה יש לאפשר שימוש בהרשאה 'אחסון'", ShadowToast.getTextOfLatestToast());

        shadowOf(form.getApplication()).grantPermissions(storage);
        form.onRequestPermissionsResult(228, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());

        // A picked image that MediaStore has no row for is refused, and the report goes without it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(form.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return false; }
            @Override public void close() {}
        });
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("התרחשה שגיאה, נסה שנית", ShadowToast.getTextOfLatestToast());
        fill(R.id.editText1, "דנה");
        fill(R.id.editText2, "dana@example.com");
        fill(R.id.editText3, "הודעה");
        send();
        assertEquals("נשלח בהצלחה!", ShadowToast.getTextOfLatestToast());
        assertEquals("", server.reports.get(server.reports.size() - 1).get("frmPhoto2"));
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAtTheRequest() throws Exception {
        assertEquals(1200, decodedWidth(2400, 1800, 600));
        assertEquals(600, decodedWidth(2400, 1800, 450));
        assertEquals(1300, decodedWidth(1300, 700, 600));
    }

    private int decodedWidth(int width, int height, int request) throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return PictureActivity.decodeSampledBitmap(form, Uri.fromFile(file), request).getWidth();
    }
}
