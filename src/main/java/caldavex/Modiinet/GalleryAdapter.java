/*
 * Turns an array of gallery JSON objects into square cells, two per screen width, each showing the
 * gallery's name and its first photo. The screen width is measured once in the constructor.
 * getView sizes each cell from that width and passes the photo's URL to the adapter's ImageLoader,
 * which fills the ImageView.
 */
package caldavex.Modiinet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Read once when the class loads and shared by every adapter instance.
	 */
	private static String baseUrl = AppUtils.getSiteUrl();
	private JSONObject[] galleries;
	public ImageLoader imageLoader;
	int screenWidth;

    @SuppressLint("NewApi")
	public GalleryAdapter(Activity activity, JSONObject[] galleries) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

		this.activity = activity;
		this.galleries = galleries;

		// Built with the application context, so the loader does not hold on to the activity.
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return galleries.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call, and the convertView passed in is not reused.
		convertView = inflater.inflate(R.layout.activity_gallery_adapter, null);

		RelativeLayout container = convertView.findViewById(R.id.container);
		// Each cell's side is half the width less one pixel. For example, a 1080-pixel screen
		// gives 1079/2 = 539, so two cells fit across.
		int elWidth = (screenWidth-1)/2;
		AbsListView.LayoutParams canvasParams1 = new  AbsListView.LayoutParams(elWidth,elWidth);
		container.setLayoutParams(canvasParams1);

		ImageView image = convertView.findViewById(R.id.imageView1);
		TextView txt = convertView.findViewById(R.id.txt);

		image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// A missing gallery_name or photos key, or an empty photos array, throws JSONException.
		// The exception is only printed, and the cell is returned without whatever came after the
		// failing step.
		try{
			txt.setText(galleries[position].getString("gallery_name"));
			JSONArray photos = galleries[position].getJSONArray("photos");
			Log.d("gallery images","image: "+baseUrl+"uploads/c-480/"+photos.getJSONObject(0).getString("myfile_name"));
			imageLoader.displayImage(baseUrl+"uploads/c-480/"+photos.getJSONObject(0).getString("myfile_name")+"?app=1", image);
		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return convertView;
	}
}
