/*
 * Runs a report form with name, email, message and four photo slots, then uploads the chosen
 * photos and posts the report to the site. Tapping a slot sets exactly one of the photoNSelected
 * flags and opens a dialog to shoot or pick a picture. The camera or gallery result arrives in
 * onActivityResult, which uses those flags to store a file path in the matching photoNPath field
 * and show a downsampled preview. Each permission request has its own code, so
 * onRequestPermissionsResult can retry the step that asked. On submit, UploadTask uploads each
 * chosen path, posts the returned values with the form fields, and either finishes the activity or
 * leaves the form for another try.
 */
package caldavex.Modiinet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import id.zelory.compressor.Compressor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity {

    /**
     * Added over the form in onCreate, shown while UploadTask runs, and hidden again when the
     * report fails.
     */
    private LoadingOverlay progressOverlay;
    /**
     * The image last shot or picked. It is a file Uri set by takePhoto before the camera opens, or
     * the gallery's content Uri. It survives recreation through onSaveInstanceState.
     */
    private Uri photoUri;
    /**
     * Set to this in onCreate. It is the context for dialogs and toasts, and the one UploadTask
     * passes to uploadImage for compression.
     */
    private Activity activity;
    /**
     * Tell which slot the next camera or gallery result belongs to. The slot click listeners set
     * exactly one of them to true.
     */
    private boolean photo1Selected, photo2Selected,photo3Selected, photo4Selected;
    /**
     * File paths to upload, one per slot, where an empty string means no photo. UploadTask tests
     * them with isEmpty, so they must not be null.
     */
    private String photo1Path, photo2Path, photo3Path, photo4Path;

    /**
     * Reads the image twice: first only its bounds, then its pixels at a power-of-two sample size
     * chosen so both decoded sides stay at least reqSampleSize. For a 4000x3000 image and 600, the
     * halves 2000x1500 and 1000x750 both pass, so the size doubles to 4. The next halving gives a
     * width of 500, which fails, so the bitmap decodes at about 1000x750. An image with either
     * side under 1200 keeps a size of 1.
     */
    public static Bitmap decodeSampledBitmap(Context c, Uri imageUri, int reqSampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = c.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.decodeStream(in, null, options); // Get the dimensions of the bitmap
        }
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int inSampleSize = 1; // Default subsampling size

        // See if image raw height and width is larger than the request
        // And calculate the sample size
        while ((imageWidth /= 2) >= reqSampleSize && (imageHeight /= 2) >= reqSampleSize) inSampleSize *= 2;

        // Now subsampling the image
        options = new BitmapFactory.Options();
        // A fresh Options object clears inJustDecodeBounds, so this pass returns pixels rather
        // than only dimensions.
        options.inSampleSize = inSampleSize; // Using the subsampling value
        // The first stream was used up by the bounds pass, so a new one is opened from the
        // resolver.
        try (InputStream in = c.getContentResolver().openInputStream(imageUri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Looks up the URL's file extension in the platform's MimeTypeMap. It returns null when there
     * is no extension or the extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Runs on the calling thread and blocks for the whole upload, so call it only from the
     * background task. Any exception is logged and an empty string is returned, which fails the
     * report in UploadTask.
     */
    public static String uploadImage(String sourceFileUri, Activity activity) {
        String serverResponseMessage = "";
        File sourceFile = null;
        File compressedImageFile = null;
        try {
            sourceFile = new File(sourceFileUri);
            // The request sends the Compressor's output file, not the original file.
            compressedImageFile = new Compressor(activity).compressToFile(sourceFile);

            Log.d("uploadFile", "File...::::" + compressedImageFile + " : " + compressedImageFile.exists());
            // The part's filename comes from the compressed file's name, while its MIME type comes
            // from the extension of the source path. Both have encoded and literal spaces removed.
            String attachmentName = compressedImageFile.getName().replaceAll("%20","").replaceAll(" ","");
            String attachmentFileName = sourceFileUri.replaceAll("%20","").replaceAll(" ","");

            // The form carries the image under imageToAttach and a fixed result value. The
            // server's reply body, read as text, becomes the photo value that UploadTask posts for
            // this slot.
            MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("imageToAttach", attachmentName, RequestBody.create(MediaType.parse(getMimeType(attachmentFileName)), compressedImageFile)).addFormDataPart("result", "my_image").build();
            Request request = new Request.Builder().url(AppUtils.getUploadUrl()).post(requestBody).build();
            OkHttpClient client = new OkHttpClient();
            // execute blocks until the response arrives, and the whole body is then read into one
            // string.
            serverResponseMessage = client.newCall(request).execute().body().string();
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            Log.e("uploadFile", "Error: " + e.getLocalizedMessage());
        } catch (Exception ex) {
            Log.e("uploadFile", "Other Error: " + ex.toString());
        }
        return serverResponseMessage;
    }

    /**
     * Resolves a MediaStore URI to a file path through the DATA column. Throws
     * FileNotFoundException when the cursor has no row or no path.
     */
    public String getRealPathFromUri(Uri contentUri) throws FileNotFoundException {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        try {
            // getColumnIndexOrThrow throws if the provider has no DATA column. The finally block
            // still closes the cursor, and the exception reaches the catch in onActivityResult.
            if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
        if (path == null) throw new FileNotFoundException(contentUri.toString());
        return path;
    }

    public void closeActivity() {
        finish();
    }

    /**
     * On Android 6.0 and later, if storage permission is missing, it asks with code 228 and
     * returns, and a grant calls pickImage again. Otherwise it opens the gallery with request code
     * 2, which onActivityResult handles.
     */
    public void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 228);
                return;
            }
        }
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, 2);
    }

    /**
     * Item 0 calls takePhoto and item 1 calls pickImage. The third item has no case, so choosing
     * it only closes the dialog. The dialog uses the activity field, so this must run after
     * onCreate has set it.
     */
    public void showImageSourceDialog() {
        final CharSequence[] items = {"צלם תמונה חדשה", "בחר תמונה מהגלריה", "ביטול"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("בחר פעולה");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        pickImage();
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Needs camera permission first: without it, it asks with code 224 and returns, and a grant
     * runs takePhoto again. It then points the camera app at a new file through EXTRA_OUTPUT and
     * opens it with request code 1. The picture is read back from photoUri, not from the result
     * intent.
     */
    @SuppressLint("NewApi")
    public void takePhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.CAMERA
                }, 224);

                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File file;
        // The millisecond clock names the file, so two captures collide only if both start in the
        // same millisecond.
        String photoName = new Date().getTime() + ".png";
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file goes to the external storage root when it is mounted, otherwise to the app's
        // cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory(), photoName);
        } else {
            file = new File(getCacheDir(), photoName);
        }

        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // Kept in the field so that onActivityResult and showCapturedPhoto can find the file after
        // the camera returns.
        photoUri = Uri.fromFile(file);
        startActivityForResult(intentCamera, 1);
    }

    /**
     * Wraps the base context with ViewPump, so views this activity inflates pass through the
     * interceptor registered in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Checks name, email and message in that order and shows a toast for the first one that is
     * empty. Only when all three have text does UploadTask start, receiving them as params[0],
     * params[1] and params[2]. Photos are optional, and the email's format is not checked.
     */
    public void submitForm(){
        EditText contactName = findViewById(R.id.editText1);
        String frm_name = contactName.getText().toString();

        EditText contactEmail = findViewById(R.id.editText2);
        String frm_email = contactEmail.getText().toString();

        EditText contactMessage = findViewById(R.id.editText3);
        String frm_message = contactMessage.getText().toString();

        if(frm_name.length() == 0){
            Toast.makeText(getApplicationContext(), "חובה למלא את שמך המלא", Toast.LENGTH_SHORT ).show();
        }
        else if(frm_email.length() == 0){
            Toast.makeText(getApplicationContext(), "חובה למלא כתובת מייל", Toast.LENGTH_SHORT ).show();
        }
        else if(frm_message.length() == 0){
            Toast.makeText(getApplicationContext(), "חובה לכתוב את תוכן הידיעה", Toast.LENGTH_SHORT ).show();
        }
        else {
            new UploadTask().execute(frm_name,frm_email,frm_message);
        }
    }

    /**
     * Handles a camera capture. The selected slot's path becomes photoUri's file path, and the
     * slot's ImageView shows a preview downsampled by decodeSampledBitmap with a target of 600.
     * With no slot flag set, it does nothing. Any failure, such as a missing file, shows a retry
     * toast and is logged.
     */
    public void showCapturedPhoto(){
        try {
            if(photo1Selected){
                photo1Path = photoUri.getPath();
                ImageView imageView = findViewById(R.id.photo1);
                Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                imageView.setImageBitmap(decodedBitmap);
            }
            else if(photo2Selected){
                photo2Path = photoUri.getPath();
                ImageView imageView = findViewById(R.id.photo2);
                Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                imageView.setImageBitmap(decodedBitmap);
            }
            else if(photo3Selected){
                photo3Path = photoUri.getPath();
                ImageView imageView = findViewById(R.id.photo3);
                Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                imageView.setImageBitmap(decodedBitmap);
            }
            else if(photo4Selected){
                photo4Path = photoUri.getPath();
                ImageView imageView = findViewById(R.id.photo4);
                Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                imageView.setImageBitmap(decodedBitmap);
            }
        } catch(Exception ex) {
            Toast.makeText(getApplicationContext(), "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT ).show();
            Log.e("Camera", ex.toString());
        }
    }

    /**
     * Request code 1 is the camera and 2 is the gallery. Canceled results and other codes only
     * reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The capture is read from storage, so storage permission is checked first. If it
                // is missing, it is requested with code 223, and a grant runs showCapturedPhoto.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                        return;
                    }
                }
                showCapturedPhoto();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                try {
                    // The gallery returns a content Uri. It is resolved to a file path for the
                    // upload, while the preview is decoded from the Uri itself.
                    photoUri = data.getData();

                    if (photo1Selected) {
                        photo1Path = getRealPathFromUri(photoUri);
                        ImageView imageView = findViewById(R.id.photo1);
                        Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                        imageView.setImageBitmap(decodedBitmap);
                    } else if (photo2Selected) {
                        photo2Path = getRealPathFromUri(photoUri);
                        ImageView imageView = findViewById(R.id.photo2);
                        Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                        imageView.setImageBitmap(decodedBitmap);
                    } else if (photo3Selected) {
                        photo3Path = getRealPathFromUri(photoUri);
                        ImageView imageView = findViewById(R.id.photo3);
                        Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                        imageView.setImageBitmap(decodedBitmap);
                    } else if (photo4Selected) {
                        photo4Path = getRealPathFromUri(photoUri);
                        ImageView imageView = findViewById(R.id.photo4);
                        Bitmap decodedBitmap = decodeSampledBitmap(getApplicationContext(), photoUri, 600);
                        imageView.setImageBitmap(decodedBitmap);
                    }
                } catch (Exception ex) {
                    // If the path lookup throws, the slot keeps its earlier path. If only the
                    // decode fails, the new path is already stored but no preview is shown.
                    Toast.makeText(getApplicationContext(), "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
                    Log.e("Camera", ex.toString());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewPump is set up before setContentView, so the layout inflated below uses the default
        // font from the assets folder.
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        ));
        ViewPump.init(builder.build());
        setContentView(R.layout.activity_picture);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The top bar is inflated into the toolbar, and both its back button and its title close
        // the activity.
        myToolbar.addView(getLayoutInflater().inflate(R.layout.top_bar2, null));
        final TextView title = myToolbar.findViewById(R.id.title);
        myToolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        title.setText("דווח לנו");

        activity = this;
        // The overlay is added over the form's container and hidden until an upload starts.
        progressOverlay = new LoadingOverlay(this, "שולח, אנא המתן...", true);
        final RelativeLayout container = findViewById(R.id.container);
        container.addView(progressOverlay.container);
        progressOverlay.hide(false);

        // The paths start as empty strings because UploadTask checks them with isEmpty to skip
        // unused slots.
        photoUri = null;
        photo1Path = "";
        photo2Path = "";
        photo3Path = "";
        photo4Path = "";
        // A recreation while the camera is in front keeps the capture's file and the tapped slot.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            // The array is read in the same slot order, 1 to 4, that onSaveInstanceState writes
            // it.
            boolean[] selected = savedInstanceState.getBooleanArray("photoSelected");
            photo1Selected = selected[0];
            photo2Selected = selected[1];
            photo3Selected = selected[2];
            photo4Selected = selected[3];
        }

        findViewById(R.id.FrmBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitForm();
            }
        });

        // Each photo view claims the next result for its own slot by setting only its own flag,
        // then offers a choice of camera or gallery.
        findViewById(R.id.photo1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photo1Selected = true;
                photo2Selected = false;
                photo3Selected = false;
                photo4Selected = false;
                showImageSourceDialog();
            }
        });

        findViewById(R.id.photo2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photo1Selected = false;
                photo2Selected = true;
                photo3Selected = false;
                photo4Selected = false;
                showImageSourceDialog();
            }
        });

        findViewById(R.id.photo3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photo1Selected = false;
                photo2Selected = false;
                photo3Selected = true;
                photo4Selected = false;
                showImageSourceDialog();
            }
        });

        findViewById(R.id.photo4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photo1Selected = false;
                photo2Selected = false;
                photo3Selected = false;
                photo4Selected = true;
                showImageSourceDialog();
            }
        });
    }

    /**
     * Writes the two keys that onCreate reads back: the pending photoUri and a four-element flag
     * array in slot order.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
        outState.putBooleanArray("photoSelected", new boolean[]{photo1Selected, photo2Selected, photo3Selected, photo4Selected});
    }

    /**
     * Codes 224, 223 and 228 retry the step that asked: 224 runs takePhoto again, 223 shows the
     * pending capture, and 228 runs pickImage again. A denial, or an empty result array as when
     * the request is interrupted, shows a toast instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (requestCode == 224) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted to camera
                takePhoto();
            } else {
                //permission denied!

                Toast.makeText(activity, "לא ניתן להשתמש במצלמה", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 223) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted to memory
                try {
                    showCapturedPhoto();
                }catch (Exception ex){

                }

            } else {
                Toast.makeText(activity, "כדי להשתמש בתמונה יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 226) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted to memory
                showCapturedPhoto();
            } else {
                Toast.makeText(activity, "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 228) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted to memory
                try {
                    pickImage();
                }catch (Exception ex){

                }
            } else {
                Toast.makeText(activity, "כדי להשתמש בתמונות מהגלריה יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the report off the main thread. onPreExecute shows the overlay, doInBackground uploads
     * the photos and posts the form and returns the server's success value, and onPostExecute
     * reacts to that value on the main thread.
     */
    class UploadTask extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Each ret holds the value uploadImage returned for its slot. It stays an empty string
            // when the slot has no photo, and that empty string is what gets posted for the slot.
            String ret1 = "";
            String ret2 = "";
            String ret3 = "";
            String ret4 = "";

            // Uploads run one after another in slot order, and each blocks until its response is
            // read before the next starts.
            if(!photo1Path.isEmpty()) {
                ret1 = uploadImage(photo1Path, activity);
            }

            if(!photo2Path.isEmpty()) {
                ret2 = uploadImage(photo2Path, activity);
            }

            if(!photo3Path.isEmpty()) {
                ret3 = uploadImage(photo3Path, activity);
            }

            if(!photo4Path.isEmpty()) {
                ret4 = uploadImage(photo4Path, activity);
            }

            // A chosen photo that did not upload fails the report, so it is not posted without it.
            if ((!photo1Path.isEmpty() && ret1.isEmpty()) || (!photo2Path.isEmpty() && ret2.isEmpty())
                    || (!photo3Path.isEmpty() && ret3.isEmpty()) || (!photo4Path.isEmpty() && ret4.isEmpty())) {
                return 0;
            }

            // Building Parameters
            String url = AppUtils.getSiteUrl()+"app/add_usersPosts.php";

            // The report is sent as a POST to the site's add_usersPosts.php with the form fields,
            // the four photo values, and the user name and password from AppUtils.
            ApiClient api = new ApiClient();

            HashMap<String, String> post_req = new HashMap<String, String>();
            post_req.put("frmName", params[0]);
            post_req.put("frmEmail", params[1]+"");
            post_req.put("frmText", params[2]+"");
            // For example, with photos only in slots 1 and 3, two uploads are made and frmPhoto2
            // and frmPhoto4 are sent as empty strings.
            post_req.put("frmPhoto", ret1);
            post_req.put("frmPhoto2", ret2);
            post_req.put("frmPhoto3", ret3);
            post_req.put("frmPhoto4", ret4);
            post_req.put("userpass", AppUtils.getPassword());
            post_req.put("username", AppUtils.getUserName());

            // getting JSON response from URL
            JSONObject json = api.request(url,"POST",post_req);
            Log.d("Create Response", json.toString());
            // A reply without an integer success field leaves status at 0, which onPostExecute
            // treats as a failure.
            int status = 0;
            try {
                status = json.getInt("success");
            }catch(JSONException ex){
                ex.printStackTrace();
            }

            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressOverlay.show();
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Only a status of 1 counts as success, and it closes the form. Any other value,
            // including the 0 from a failed photo upload, keeps the form with its text and chosen
            // photos so the user can send again.
            if (status == 1) {
                Toast.makeText(getApplicationContext(), "נשלח בהצלחה!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT).show();
                progressOverlay.hide(true);
            }
        }
    }
}
