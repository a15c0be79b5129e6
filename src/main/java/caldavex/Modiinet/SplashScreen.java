/*
 * Shows a splash layout, then after one second turns the URI the app was opened with into a link
 * extra, starts MainActivityNew with it and finishes. A url query parameter is passed on only if
 * siteLink accepts it. A path containing /mobile2/ is joined to the site URL with app=1 added, and
 * any other non-empty path is placed under the site's mobile2 section. With no data, the link is
 * empty.
 */
package caldavex.Modiinet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;

@SuppressLint("NewApi")
public class SplashScreen extends Activity {

	private static int delayMillis = 1000; //1 seconds

	private static String siteLink(String url) {
		if (url == null) return "";
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		String host = target.getHost();
		String siteHost = Uri.parse(AppUtils.getSiteUrl()).getHost();
		if (scheme == null || host == null || siteHost == null) return "";
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return "";
		host = host.toLowerCase(Locale.ROOT);
		siteHost = siteHost.toLowerCase(Locale.ROOT);
		if (host.startsWith("www.")) host = host.substring(4);
		if (siteHost.startsWith("www.")) siteHost = siteHost.substring(4);
		if (host.equals(siteHost) || host.endsWith("." + siteHost)) return url;
		return "";
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The Handler is created on the main thread, so run executes there after delayMillis.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				final Intent intent;
				Intent newIntent;
				Uri mData = getIntent().getData();

				if (mData != null) {

					System.out.println("path: " + mData.getPath());

					if (mData.getQueryParameter("url") != null) {
						newIntent = new Intent(SplashScreen.this, MainActivityNew.class);
						newIntent.putExtra("link", siteLink(mData.getQueryParameter("url")));
						startActivity(newIntent);
					} else if(mData.getPath().contains("/mobile2/")){
						String link = mData.getEncodedQuery() == null ? mData.getPath() : mData.getPath() + "?" + mData.getEncodedQuery();
						newIntent = new Intent(SplashScreen.this, MainActivityNew.class);
						// The link's own query is kept; app=1 is appended with "&" when a query mark
						// is present, otherwise with "?".
						if(link.contains("?"))
							link=link+"&app=1";
						else
							link=link+"?app=1";

						// The path begins with a slash, which substring(1) drops before the site
						// URL is prepended. For example, /mobile2/a?x=1 becomes the site URL plus
						// mobile2/a?x=1&app=1.
						newIntent.putExtra("link", AppUtils.getSiteUrl()+ link.substring(1));
						startActivity(newIntent);
					} else if(!mData.getPath().equals("")) {
						newIntent = new Intent(SplashScreen.this, MainActivityNew.class);
						// Here the slash stays and any query is dropped without adding app=1. For
						// example, /a/b becomes the site URL plus mobile2/a/b.
						newIntent.putExtra("link", AppUtils.getSiteUrl()+"mobile2" + mData.getPath());
						startActivity(newIntent);
					}else if (mData.getQueryParameter("url") != null){
						System.out.println("path1");
						newIntent = new Intent(SplashScreen.this, MainActivityNew.class);
						newIntent.putExtra("link", siteLink(mData.getQueryParameter("url")));
						startActivity(newIntent);
					} else {
						intent = new Intent(SplashScreen.this, MainActivityNew.class);
						intent.putExtra("link", "");
						startActivity(intent);
					}
				} else {
					intent = new Intent(SplashScreen.this, MainActivityNew.class);
					intent.putExtra("link", "");
					startActivity(intent);
				}

				// finish runs after every branch, so going back from MainActivityNew does not
				// return to the splash.
				finish();
			}
		}, delayMillis);
	}
}
