/*
 * Image gallery whose pages are built from JSON strings in the "objectsArray" extra. Each page
 * loads baseUrl + "uploads/" + qualityPath + myfile_name through ImageLoader, at a quality
 * persisted under "hq" in preferences. The adapter records the visible page in currentView, which
 * the share, download, HQ and options-dialog handlers act on. LikeFetchTask loads likes for the
 * current page at start and on every page change. The like button flips the state on screen and
 * then posts it with LikeToggleTask. liked and likeCount carry the current page's state between
 * the handlers and both tasks.
 */
package caldavex.Modiinet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GallerySwipe extends Activity
{
    /**
     * Created in onCreate with the application context; used for every page load and every HQ
     * reload.
     */
    public ImageLoader loader;
    private ViewPager pager;
    private JSONObject[] items;
    /**
     * Evaluated once when the class loads; every image and like URL is built on it.
     */
    private static String baseUrl = AppUtils.getSiteUrl();
    private int count;
    /**
     * "w-480/" in standard mode and "n/" in high quality; placed between "uploads/" and the file
     * name in each image URL.
     */
    private String qualityPath;
    private boolean highQuality;
    /**
     * Page the adapter last made primary; the share, download, HQ and options-dialog handlers all
     * act on it.
     */
    private ZoomImageView currentView;
    /**
     * Sent as the "token" parameter with every like request; nothing in this class assigns it
     * after initialization.
     */
    private String token = "";

    /**
     * Both describe the current page only; they are reset on each page change and written by the
     * like tasks on the main thread.
     */
    private boolean liked;
    private int likeCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_swipe);

        ImageView hqImg = this.findViewById(R.id.hqImg);
        TextView hqTxt = this.findViewById(R.id.hqTxt);

        SharedPreferences prefs = AppUtils.getPreferences(this);
        // A missing "hq" preference reads as 0, so standard quality is the default; any nonzero
        // value selects high quality.
        if(prefs.getInt("hq", 0) == 0) {
            qualityPath = "w-480/";
            highQuality = false;
            hqImg.setImageResource(R.drawable.hq);
            hqTxt.setTextColor(Color.parseColor("#ffffff"));
        }else{
            qualityPath = "n/";
            highQuality = true;
            hqImg.setImageResource(R.drawable.hq_full);
            hqTxt.setTextColor(Color.parseColor("#4d8fff"));
        }

        liked = false;
        likeCount = 0;
        loader  = new ImageLoader(getApplicationContext());


        Intent i = getIntent();


        TextView galNumTxt = this.findViewById(R.id.galNum);
        // The page count comes from the "count" extra; with curImage 0 and count 4 the label reads
        // "1/4".
        count = i.getIntExtra("count",0);
        galNumTxt.setText( (i.getIntExtra("curImage",0) + 1)  + "/" + count);

        // "objectsArray" must hold at least count strings; an entry that fails to parse stays null
        // in items.
        items = new JSONObject[count];
        for(int k = 0; k < count; k++) {
            System.out.println(i.getStringArrayExtra("objectsArray")[k]);
            try {
                items[k] = new JSONObject(i.getStringArrayExtra("objectsArray")[k]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        pager = findViewById(R.id.view_pager);
        GallerySwipeAdapter adapter = new GallerySwipeAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(i.getIntExtra("curImage", 0));


        // Runs after setCurrentItem so the first fetch targets the opening page.
        new LikeFetchTask(pager.getCurrentItem()).execute("");

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Cleared before the new fetch so the previous page's likes do not show while the
                // request is pending.
                liked = false;
                likeCount = 0;
                TextView galNumTxt = GallerySwipe.this.findViewById(R.id.galNum);
                galNumTxt.setText((position + 1) + "/" + count);
                updateLikeCount(likeCount);
                updateLikeIcon(false);
                new LikeFetchTask(pager.getCurrentItem()).execute("");
            }
        });

        findViewById(R.id.likes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // The task captures the page at click time, so the request targets that picture
                 // even if the user swipes on.
                 new LikeToggleTask(pager.getCurrentItem()).execute("");
            }
        });

        findViewById(R.id.shareImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView.buildDrawingCache();
                Bitmap bitmap = currentView.getDrawingCache();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(bitmap));
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "לא נמצאו אפליקציות לשיתוף במכשיר שלך", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView.buildDrawingCache();
                Bitmap bitmap = currentView.getDrawingCache();

                // insertImage returns null when the image could not be stored, which selects the
                // error toast.
                if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "examplenews", "examplenews") == null)
                    Toast.makeText(getApplicationContext(), "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "התמונה נשמרה בהצלחה לגלריית התמונות שלך", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.hq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the placeholder while the current page reloads at the new quality.
                currentView.setImageResource(R.drawable.loaderc);
                ImageView hqImg = findViewById(R.id.hqImg);
                TextView hqTxt = findViewById(R.id.hqTxt);
                if(!highQuality) {
                    qualityPath = "n/";
                    highQuality = true;
                    hqImg.setImageResource(R.drawable.hq_full);
                    hqTxt.setTextColor(Color.parseColor("#4d8fff"));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("hq", 1);
                    // commit writes synchronously, so the choice is stored before the reload
                    // starts.
                    editor.commit();
                }else{
                    qualityPath = "w-480/";
                    highQuality = false;
                    hqImg.setImageResource(R.drawable.hq);
                    hqTxt.setTextColor(Color.parseColor("#ffffff"));
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("hq", 0);
                    editor.commit();
                }
                try {
                    // Only the current page is reloaded; pages the adapter already created keep
                    // the quality they were loaded with until they are instantiated again.
                    loader.displayImage(baseUrl + "uploads/" + qualityPath + items[pager.getCurrentItem()].getString("myfile_name") + "?app=1", currentView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.closeImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Used as a hook to open the save/share dialog for the current page; returning false keeps the
     * system menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        showOptionsDialog(currentView);

        return false;
    }

    /**
     * Stores the bitmap as a MediaStore image titled "Title" and returns its content Uri, which
     * the share intents pass in EXTRA_STREAM.
     */
    public Uri saveBitmapToUri(Bitmap sharedpicture) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sharedpicture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), sharedpicture, "Title", null);
        return Uri.parse(path);
    }

    public void showOptionsDialog(final ZoomImageView view) {
        // Index 0 saves and 1 shares; the cancel entry has no case, so choosing it only closes the
        // dialog.
        final CharSequence[] options = {"שמור תמונה", "שתף תמונה", "ביטול"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("בחר פעולה");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        view.buildDrawingCache();
                        Bitmap bitmap = view.getDrawingCache();
                        if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "examplenews", "examplenews") == null)
                            Toast.makeText(getApplicationContext(), "התרחשה שגיאה, נסה שנית", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), "נשמר בהצלחה", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        view.buildDrawingCache();
                        Bitmap bitmap1 = view.getDrawingCache();
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(bitmap1));
                        // This later setType replaces text/plain, so the intent is sent as
                        // image/jpeg.
                        share.setType("image/jpeg");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(share);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "לא נמצאו אפליקציות לשיתוף במכשיר שלך", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A liked page gets the filled icon and blue text; otherwise it gets the outline icon and
     * white text.
     */
    public void updateLikeIcon(boolean liked) {
        ImageView likesImg = this.findViewById(R.id.galLikesImg);
        TextView likesTxt = this.findViewById(R.id.galLikesTxt);

        if(liked) {
            likesImg.setImageResource(R.drawable.like_full);
            likesTxt.setTextColor(Color.parseColor("#4d8fff"));
        }else{
            likesImg.setImageResource(R.drawable.like);
            likesTxt.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    public void updateLikeCount(int count) {
        TextView likes = this.findViewById(R.id.galLikes);

        // A count of zero or below clears the label; 3 shows "3" followed by the likes suffix.
        if(count > 0) {
            likes.setText(count + " אהבו");
        }else{
            likes.setText("");
        }
    }

    /**
     * Reads the like state and like total for one picture; the position is fixed at construction
     * so the result can be checked against the page still shown.
     */
    public class LikeFetchTask extends AsyncTask<String, Void, String> {

        int position;
        private boolean pageLiked;
        private int pageLikeCount;

        private LikeFetchTask(int pos) {
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            // Starting from the current values means a reply missing "success" writes the same
            // state back in onPostExecute.
            pageLiked = liked;
            pageLikeCount = likeCount;
        }


        @Override
        protected String doInBackground(String... args) {

            // POSTs the account fields, the token and the picture's "myfile_id"; the reply is read
            // for "success" and "num".
            String url = baseUrl + "app/get_likes.php";

            ApiClient api = new ApiClient();
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("userpass", "YOUR_PASSWORD");
            params.put("username", "exampleuser");
            params.put("token", token);
            try {
                params.put("pic", items[position].getString("myfile_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject json = api.request(url,
                    "POST", params);

            Log.d("Create Response", json.toString());

            try {
                    // A success value of 1 is taken as liked and any other value as not liked.
                    if (json.getInt("success") == 1) {
                        pageLiked = true;
                    } else {
                        pageLiked = false;
                    }
                    // If "success" is missing, the exception comes first and the count keeps its
                    // previous value.
                    pageLikeCount = json.getInt("num");


            } catch (JSONException e) {

                e .printStackTrace();
                Log.d("error Response", "1");
            }
            return "";
        }

        /**
         * Applied only while its page is still the current one, so a late reply for a page the
         * user has left does not overwrite the new page's likes.
         */
        @Override
        protected void onPostExecute(String result) {
            if (position != pager.getCurrentItem()) return;
            liked = pageLiked;
            likeCount = pageLikeCount;
            updateLikeCount(likeCount);
            updateLikeIcon(liked);
        }
    }

    /**
     * Flips the like on screen at once, then sends it to the server; the server reply does not
     * change the displayed state.
     */
    public class LikeToggleTask extends AsyncTask<String, Void, String> {

        int position;

        private LikeToggleTask(int pos) {
            this.position = pos;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request: with liked false and likeCount 4 the
            // page becomes liked with 5, and the reverse subtracts one.
            if(liked) {
                liked = false;
                likeCount = likeCount - 1;
                updateLikeCount(likeCount);
            }else{
                liked = true;
                likeCount = likeCount + 1;
                updateLikeCount(likeCount);
            }
            updateLikeIcon(liked);
        }


        @Override
        protected String doInBackground(String... args) {

            String url = baseUrl + "app/delete_likes.php";
            // The endpoint follows the state onPreExecute just set: add_likes when now liked,
            // delete_likes otherwise.
            if(liked) {
                url = baseUrl + "app/add_likes.php";
            }
            ApiClient api = new ApiClient();
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("userpass", "YOUR_PASSWORD");
            params.put("username", "exampleuser");
            params.put("token", token);
            try {
                params.put("pic", items[position].getString("myfile_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject json = api.request(url,
                    "POST", params);

            // The reply is only logged; onPostExecute does nothing, so the change made on screen
            // stays.
            Log.d("Create Response", json.toString());


            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    private class GallerySwipeAdapter extends PagerAdapter
    {
        @Override
        public int getCount() {
            Intent i = getIntent();
            // Matches the length of items, which was sized from the same extra.
            return i.getIntExtra("count",0);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps currentView pointing at the visible page for the share, download and HQ
            // handlers.
            currentView = (ZoomImageView) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomImageView img = new ZoomImageView(container.getContext());
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            img.setImageResource(R.drawable.loaderc);

            try {
                // The URL uses qualityPath as it is when the page is created, for example baseUrl
                // + "uploads/n/" + name + "?app=1" in high quality.
                loader.displayImage(baseUrl + "uploads/" + qualityPath + items[position].getString("myfile_name") + "?app=1", img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, so an identity comparison is enough.
            return view == object;
        }
    }
}
