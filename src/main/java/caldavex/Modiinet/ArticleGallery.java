/*
 * Full-screen image gallery built from a JSON array passed as the "objectsArray" string extra.
 * Each ViewPager page is a ZoomImageView that Picasso fills from that object's "href", and a
 * 1-based "n/count" label follows page changes. The adapter records the visible page in
 * currentView. Sharing snapshots that view into the MediaStore and sends it with ACTION_SEND. On
 * API 23 and above, storage permission is requested first, and onRequestPermissionsResult repeats
 * the share once it is granted.
 */
package caldavex.Modiinet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleGallery extends Activity
{
    /**
     * Number of parsed objects; it feeds the label and is the fallback page count when the intent
     * has no "count" extra.
     */
    private int count;
    /**
     * Parsed once in onCreate; each element is a JSON object indexed by page position and read for
     * its "href".
     */
    private JSONArray objects;
    private ViewPager pager;
    /**
     * Set to this in onCreate so inner classes can use it as the Context for Toasts and Picasso.
     */
    private Activity activity;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through the
        // interceptors installed by ViewPump.init in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Inserts the bitmap into the MediaStore images collection with the title "Title" and returns
     * the new row's content Uri.
     */
    public Uri saveBitmapToUri(Bitmap sharedpicture) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sharedpicture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), sharedpicture, "Title", null);
        return Uri.parse(path);
    }

    public void shareCurrentImage() {
        // Without storage permission the share stops here after requesting it with code 225;
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 225);

                return;
            }
        }
        // Snapshots the page the adapter last made primary, so the shared image is exactly what is
        // on screen.
        currentView.buildDrawingCache();
        Bitmap bitmap = currentView.getDrawingCache();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(bitmap));
        // This second setType replaces the text/plain set above, so the intent goes out as
        // image/jpeg.
        share.setType("image/jpeg");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "לא נמצאו אפליקציות לשיתוף במכשיר שלך", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 225: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Retries the share now that the permission check will pass; any failure
                        // is dropped silently.
                        shareCurrentImage();
                    }
                    catch(Exception e)
                    {

                    }
                } else {

                    Toast.makeText(activity, "כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        // Installed before setContentView so the layout inflated next gets the default font from
        // assets, unless a view sets the fontPath attribute.
        ViewPump.init(builder.build());
        setContentView(R.layout.activity_article_gallery);

        activity = this;

        Intent i = getIntent();
        TextView galNumTxt = this.findViewById(R.id.galNum);


        try {
            objects = new JSONArray( i.getStringExtra("objectsArray") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        count = objects.length();
        // The label is 1-based: with curImage 2 and five objects it reads "3/5".
        galNumTxt.setText( (i.getIntExtra("curImage",0) + 1)  + "/" + count);


        pager = findViewById(R.id.view_pager);
        ImageAdapter adapter = new ImageAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(i.getIntExtra("curImage",0));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                TextView galNumTxt = ArticleGallery.this.findViewById(R.id.galNum);
                galNumTxt.setText((position + 1) + "/" + count);
            }
        });

        findViewById(R.id.shareImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentImage();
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
     * Page the adapter last reported as primary; share reads it, so it is null until the pager has
     * shown a page.
     */
    private ZoomImageView currentView;

    private class ImageAdapter extends PagerAdapter
    {
        @Override
        public int getCount() {
            Intent i = getIntent();
            // The page count comes from the "count" extra when present, otherwise from the parsed
            // array length.
            return i.getIntExtra("count",count);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentView = (ZoomImageView) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomImageView img = new ZoomImageView(container.getContext());
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The placeholder stays until Picasso finishes, and also stays if the object has no
            // readable "href".
            img.setImageResource(R.drawable.loaderc);

            try {
                JSONObject obj = (JSONObject) objects.get(position);
                Log.d("test", obj.getString("href"));
                RequestCreator request = Picasso.with(activity.getApplicationContext()).load(obj.getString("href"));
                request.placeholder(R.drawable.loaderc);
                request.into(img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem can remove it directly.
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
