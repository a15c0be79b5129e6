/*
 * Picks a cache directory, a LazyList folder on mounted external storage or else the app's
 * internal cache, creates it if absent, and maps each URL to a file inside it.
 */
package caldavex.Modiinet;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
	
	private File cacheDir;

	public FileCache(Context context) {
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					Environment.getExternalStorageDirectory(),
					"LazyList");
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String url) {
		// Equal URLs always map to the same file, named by the decimal hash code, which may be
		// negative.
		String name = String.valueOf(url.hashCode());
		return new File(cacheDir, name);
	}

}
