/*
 * Shows remote images in ImageViews without blocking the main thread. displayImage records which
 * URL a view wants and serves a bitmap from the shared memory cache at once. Otherwise it queues
 * loadBitmap on a shared pool of three threads. loadBitmap downloads to a file on first use and
 * decodes from that file afterwards. Results are cached and posted back to the main thread, where
 * they are applied only if the view still wants that URL.
 */
package caldavex.Modiinet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, keeping them in memory and in FileCache's file for their URL.
 */
public class ImageLoader {

    // Shared by every loader: adapters and activities each create their own.
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * LruCache's default size counts entries, so at most 30 bitmaps stay in memory across all
     * loaders.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(30);

    /**
     * Bound to the main looper because views may only be changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The URL each view asked for last; a view reused meanwhile keeps its own image.
    private final Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final FileCache fileCache;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void displayImage(final String url, final ImageView imageView) {
        // Recorded before the cache check so that a slower task for an earlier URL can no longer
        // overwrite this view.
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                // A failed or undecodable load leaves the view's current image in place and caches
                // nothing.
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url) {
        File file = fileCache.getFile(url);
        try {
            if (!file.exists()) {
                InputStream in = new URL(url).openStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            Log.e("ImageLoader", "Failed to load " + url + ": " + e);
            // Removes a partly written file so the next request downloads again instead of
            // decoding a truncated copy.
            file.delete();
            return null;
        }
    }
}
