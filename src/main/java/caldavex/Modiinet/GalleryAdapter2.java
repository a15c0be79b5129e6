/*
 * Feeds a GridView one square ImageView per JSON photo record, sized from the display width so
 * that three fit across. Each tile's image URL is built from the record's "myfile_name" and handed
 * to an ImageLoader, which fetches the image in the background.
 */
package caldavex.Modiinet;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid adapter for the photos of one gallery: one square tile per photo, three per row.
 */
public class GalleryAdapter2 extends BaseAdapter {

    /**
     * Read once when the class loads, so a later change to the site.url property does not reach
     * this adapter.
     */
    private static String baseUrl = AppUtils.getSiteUrl();
    private Activity activity;
    private JSONObject[] photos;
    public ImageLoader imageLoader;
    private int tileSize;

    public GalleryAdapter2(Activity activity, JSONObject[] photos) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Three square tiles per row; 1080 px gives (1080-2)/3 = 359 px tiles.
        tileSize = (size.x - 2) / 3;

        this.activity = activity;
        this.photos = photos;
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        // A null array is treated as an empty grid.
        return photos == null ? 0 : photos.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new AbsListView.LayoutParams(tileSize, tileSize));

        try {
            // For a record whose myfile_name is "park-sky.jpg", this loads baseUrl +
            // "uploads/c-480/park-sky.jpg?app=1".
            imageLoader.displayImage(baseUrl + "uploads/c-480/" + photos[position].getString("myfile_name") + "?app=1", image);
        } catch (JSONException ex) {
            // The tile stays empty.
            ex.printStackTrace();
        }

        return image;
    }
}
