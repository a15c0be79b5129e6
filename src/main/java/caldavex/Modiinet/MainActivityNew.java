/*
 * Hosts a six-page tabbed screen where five pages are web views of the site and one page is a
 * native photo gallery backed by JSON calls to the server. Action bar tabs and the ViewPager drive
 * each other, and each fragment stores its WebView in the static webViews array at its own page
 * index so the activity can route back presses, tab reselection and pause/resume to the right
 * page. prepareWebView gives every page the same link routing, which hands phone, mail, map, share
 * and external links to other apps. Background tasks check connectivity, load the weather badge
 * and fetch galleries and photos, publishing results through static fields. Leaving the app for
 * five minutes sends the user back to the splash screen on return.
 */
package caldavex.Modiinet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivityNew extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Root view of the gallery page, kept so a permission grant can rerun the gallery fetch
     * without the fragment.
     */
    private static View galleryRootView = null;
    /**
     * Last WebView handed to prepareWebView; each fragment assigns it just before the call, and
     * the link-routing client is attached through this field.
     */
    private static WebView currentWebView = null;
    /**
     * One slot per pager page, indexed by position; slot 2 (gallery) is never filled, so readers
     * check for null or avoid index 2.
     */
    private static WebView webViews[] = null;
    /**
     * Activity used by the static link-routing and sharing code to start other apps.
     */
    private static Activity currentActivity = null;
    /**
     * Callback answered when a result with request code 1 arrives in onActivityResult, then
     * cleared.
     */
    private static ValueCallback<Uri> pendingFileCallback;

    /**
     * Static so the fragments' and listeners' code can switch pages without an activity reference.
     */
    static ViewPager pager;
    SectionsAdapter pagerAdapter;
    /**
     * Unselected tab icons, in pager order; its length also sizes webViews, so it must stay at six
     * entries to match getCount.
     */
    private static int[] emptyTabIcons = {
            R.mipmap.ic_new_board_empty,
            R.mipmap.ic_new_events_empty,
            R.mipmap.ic_new_gallery_empty,
            R.mipmap.ic_new_business_empty,
            R.mipmap.ic_new_cats_empty,
            R.mipmap.ic_new_home_empty
    };
    /**
     * Selected tab icons, same order as emptyTabIcons; onTabSelected and onTabUnselected swap
     * between them by tab position.
     */
    private static int[] fullTabIcons = {
            R.mipmap.ic_new_board_full,
            R.mipmap.ic_new_events_full,
            R.mipmap.ic_new_gallery_full,
            R.mipmap.ic_new_business_full,
            R.mipmap.ic_new_cats_full,
            R.mipmap.ic_new_home_full,
    };
    /**
     * Set in onCreate and used by the static tasks and fragments as their context and for
     * findViewById.
     */
    public static Activity mainActivity = null;
    private ActionBar actionBar;
    /**
     * True for two seconds after a first back press; a second press in that window exits.
     */
    private boolean backPressedOnce;

    /**
     * Recreated on every onPause; onResume cancels pauseRunnable on whichever handler is current.
     */
    private static Handler pauseHandler;
    private static Runnable pauseRunnable;

    /**
     * Black full-screen host for a web video; replaces the normal content view while a video is in
     * full screen.
     */
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private RelativeLayout contentLayout;
    /**
     * Shared by every page's WebView so any page can enter full screen and open the file chooser.
     */
    public static FullscreenChromeClient chromeClient = null;
    private static RelativeLayout galleryView;
    private static RelativeLayout gallerySubView;
    /**
     * Gallery chosen in the grid; set on the UI thread before GallerySubTask starts and read in
     * its background step as the gId parameter.
     */
    private static int selectedGalleryId;
    /**
     * Photos of the open gallery, filled by GallerySubTask; galleryPhotoJson holds the same
     * entries as strings for the swipe screen.
     */
    private static JSONObject[] galleryPhotos;
    private static String[] galleryPhotoJson;
    /**
     * Overlay built with each gallery page view; shown when a gallery is opened and hidden when
     * either gallery task finishes.
     */
    private static LoadingOverlay loadingDialog;

    /**
     * Order matters here: webViews, chromeClient and mainActivity must exist before the pager
     * builds fragments, since their onCreateView reads all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_activity_new);

        // Each launch starts with no cookies from earlier sessions; any failure here is ignored so
        // startup goes on.
        try{
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }catch(Exception e){
        }

        // Reset so the home page honours the launch link again; onResume resets it too.
        homeLinkState = 0;

        currentActivity = this;
        backPressedOnce = false;
        webViews = new WebView[emptyTabIcons.length];

        mainActivity = this;
        chromeClient = new FullscreenChromeClient();
        pagerAdapter = new SectionsAdapter(getSupportFragmentManager());

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#002a46")));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setCustomView(R.layout.action_bar_title);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        pager = findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);

        // Keep the selected tab in sync with the pager.
        pager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
        );


        // Add a tab with its empty icon for every page
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setTabListener(this).setIcon(emptyTabIcons[i]));
        }
        // Selecting the tab runs onTabSelected, which moves the pager to the home page (index 5),
        // fills its icon and sets webViewMode.
        actionBar.setSelectedNavigationItem(defaultTab);

        ImageView img_logo = findViewById(R.id.imageView1);

        // The logo jumps to the home page and reloads its start URL; relies on webViews[5] having
        // been filled by HomeFragment, which the default tab makes happen at startup.
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(5);
                webViews[5].loadUrl(homeUrl);
            }
        });
        findViewById(R.id.picBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openPictures();
            }
        });
        // Connectivity is checked off the UI thread; the result either loads the weather or opens
        // the no-internet screen.
        try {
            new InternetCheckTask().execute("");
        } catch (Exception e) {
        }

    }

    public void openPictures() {
        Intent intent = new Intent(this, PictureActivity.class);
        startActivity(intent);

    }

    /**
     * Maps page index to fragment: 0 board, 1 events, 2 gallery, 3 business, 4 cats, 5 home; these
     * indices match the webViews slots each fragment fills.
     */
    public static class SectionsAdapter extends FragmentPagerAdapter {

        public SectionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return "Section " + (position + 1);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new BoardFragment();
                case 1:
                    return new EventsFragment();
                case 2:
                    return new GalleryFragment();
                case 3:
                    return new BusinessFragment();
                case 4:
                    return new CatsFragment();
                case 5:
                    return new HomeFragment();
            }
            // Any index outside 0 to 5 yields null; getCount keeps the pager from asking for one.
            return null;
        }

        @Override
        public int getCount() {
            return 6;
        }

    }

    /**
     * Start URLs for each web page, built once when the class loads; onTabReselected compares the
     * current URL with them by exact string.
     */
    private static String homeUrl = AppUtils.getSiteUrl() + "mobile2/?app=1&version=" + AppUtils.getVersion();
    private static String catsUrl = AppUtils.getSiteUrl() + "mobile2/cats/?app=1&version=" + AppUtils.getVersion();
    private static String businessUrl = AppUtils.getSiteUrl() + "mobile2/business/?app=1&version=" + AppUtils.getVersion();
    private static String eventsUrl = AppUtils.getSiteUrl() + "mobile2/events/?app=1&version=" + AppUtils.getVersion();
    private static String boardUrl = AppUtils.getSiteUrl() + "mobile2/board/?app=1&version=" + AppUtils.getVersion();
    private static String galleriesUrl = AppUtils.getSiteUrl() + "mobile2/galleries/?app=1&version=" + AppUtils.getVersion();

    /**
     * Home page index, selected when the activity starts.
     */
    private static int defaultTab = 5;
    /**
     * Set by the five-minute pause timer and checked in onResume.
     */
    private static Boolean sessionExpired = false;

    /**
     * Runs hasInternet in the background, then on the UI thread loads the weather or starts
     * InternetActivity with request code 99, whose answer onActivityResult handles.
     */
    public static class InternetCheckTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return hasInternet();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ((MainActivityNew) mainActivity).loadWeather();
            } else {
                //no internet
                Intent internet = new Intent(mainActivity, InternetActivity.class);
                mainActivity.startActivityForResult(internet, 99);
            }
        }
    }

    /**
     * Returns true when the press was used inside the page: a web page steps back in its history,
     * and the gallery page returns from a gallery's photos to the gallery list. False lets
     * onBackPressed run its exit logic.
     */
    private boolean handleBackPress() {
        // webViewMode is false only on the gallery tab, set by onTabSelected.
        if (webViewMode) {
            if (webViews[pager.getCurrentItem()].canGoBack()) {
                webViews[pager.getCurrentItem()].goBack();
                return true;
            }
        } else {
            if (pager.getCurrentItem() == 2) {
                // The list is hidden only while a gallery's photos are shown, so this case means
                // "go back to the list".
                if (galleryView.getVisibility() == View.INVISIBLE || galleryView.getVisibility() == View.GONE) {
                    galleryView.setVisibility(View.VISIBLE);
                    gallerySubView.setVisibility(View.GONE);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Exit needs two presses within 2000 ms: the first shows a toast and arms backPressedOnce, the
     * delayed runnable disarms it, and a second press before then calls the default back handling.
     */
    @Override
    public void onBackPressed() {

        if (handleBackPress())
            return;

        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "לחץ פעם נוספת על חזור ליציאה", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_new, menu);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Menu items map to pages in reverse order: item1 goes to page 5 (home) down to item6 on page
     * 0 (board).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item1:
                pager.setCurrentItem(5);
                return true;
            case R.id.item2:
                pager.setCurrentItem(4);
                return true;
            case R.id.item3:
                pager.setCurrentItem(3);
                return true;
            case R.id.item4:
                pager.setCurrentItem(2);
                return true;
            case R.id.item5:
                pager.setCurrentItem(1);
                return true;
            case R.id.item6:
                pager.setCurrentItem(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets up a page's WebView: JavaScript on, shared chrome client, media may autoplay,
     * pull-to-refresh reloads the page, and the refresh spinner follows page loads. Returns the
     * same WebView so callers can assign it in one line.
     */
    public static WebView prepareWebView(final WebView webView, final View rootView) {

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        //Handle refresh

        final SwipeRefreshLayout layout = rootView.findViewById(R.id.swipeContainer);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        layout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Uses currentWebView, not the webView argument; every fragment sets currentWebView to the
        // same view just before calling, so the client lands on the page being set up.
        currentWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                layout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                layout.setRefreshing(true);
            }

            // Every branch ends by returning true, so the WebView never loads a link on its own;
            // ordinary links reach the final else, which loads them into this same view. Checks
            // run in order and the first match wins.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //open the dialer for tel: links
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    currentActivity.startActivity(intent);
                    return true;
                }

                //handle app gallery
                else if (url.startsWith(AppUtils.getSiteUrl()) && url.contains("imageviewer")) {
                    Uri gallery = Uri.parse(url);

                    int curImage = Integer.parseInt(gallery.getQueryParameter("num"));
                    String JsonImages = gallery.getQueryParameter("pics");

                    Intent i = new Intent(currentActivity, ArticleGallery.class);
                    i.putExtra("objectsArray", JsonImages);
                    i.putExtra("curImage", curImage);
                    currentActivity.startActivity(i);
                }

                //handle sharing to facebook
                else if (url.contains("facebookshare=1")) {
                    String newUrl = url.replace("facebookshare=1", "");
                    try {
                        shareToFacebook(newUrl);
                    } catch (Exception ex) {
                        return true;
                    }
                }

                //handle sharing to whatsapp
                else if (url.startsWith("whatsapp://")) {
                    try {

                        Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        currentActivity.startActivity(whatsappIntent);


                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(currentActivity, "WhatsApp לא מותקנת אפליקציית על המכשיר", Toast.LENGTH_SHORT).show();

                        return true;
                    }
                    return true;
                }


                //handle link in the outside browser
                else if (url.contains("blank=1")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    currentActivity.startActivity(intent);

                }

                //open the address given in the blank parameter outside the app
                else if (url.contains("?blank=")) {
                    Uri uri = Uri.parse(url);
                    String actual = uri.getQueryParameter("blank");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(actual));
                    currentActivity.startActivity(intent);

                }

                //handle Waze link
                else if (url.contains("waze://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        currentActivity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        currentActivity.startActivity(intent);
                    }
                    return true;
                }
                //handle apps links e.g: waze,email,phone,whatsapp
                else if (url.startsWith("blank:")) {
                    String[] s = url.split(":", 3);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(s[1] + ":" + s[2]));
                    currentActivity.startActivity(intent);

                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    currentActivity.startActivity(intent);

                } else if (url.startsWith("geo:")) {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    currentActivity.startActivity(mapIntent);

                } else
                    view.loadUrl(url);

                return true;
            }
        });

        return webView;
    }

    /**
     * Returns true only when looking up the site's host returns without throwing; any exception
     * leaves success false.
     */
    public static boolean hasInternet() {
        boolean success = false;
        try {
            // resolving the site's host tells whether the network is reachable
            if (InetAddress.getByName(Uri.parse(AppUtils.getSiteUrl()).getHost()).equals(""))
                return false;
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Called from InternetCheckTask once the network is known to be up; task start failures are
     * ignored.
     */
    public void loadWeather() {
        try {
            new WeatherTask().execute("");
        } catch (Exception ex) {
        }
    }

    /**
     * Posts to the weather endpoint and returns the JSON only when its success field is 1; request
     * failures, missing fields and any other success value all yield null, which leaves the
     * weather view untouched.
     */
    public static class WeatherTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {

            String url = AppUtils.getSiteUrl() + "app/get_weather.php";

            final ApiClient api = new ApiClient();

            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("userpass", "YOUR_API_PASSWORD");
            params1.put("username", "YOUR_API_USERNAME");

            JSONObject json = null;
            try {
                json = api.request(url, "POST", params1);
                Log.d("Create Response", json.toString());
            } catch (Exception ex) {
            }

            if (json == null)
                return null;

            try {
                int success = json.getInt("success");
                if (success == 1) {
                    return json;
                } else {
                    return null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject json) {


            // Shows the weather view and sets the temperature first; a missing temp ends here
            // before the icon is requested, while a missing img only skips the icon.
            if (json != null) {
                RelativeLayout WeatherView = mainActivity.findViewById(R.id.WeatherView);
                ImageView WeatherIcon = mainActivity.findViewById(R.id.WeatherIcon);
                TextView WeatherTxt = mainActivity.findViewById(R.id.WeatherTxt);

                try {
                    WeatherView.setVisibility(View.VISIBLE);
                    WeatherTxt.setText(json.getString("temp"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    new ImageLoadTask(WeatherIcon).execute(json.getString("img"));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When 1, HomeFragment ignores the launch link and loads homeUrl; onCreate and onResume set it
     * to 0.
     */
    private static int homeLinkState;

    private static boolean isWebLink(String link) {
        String scheme = Uri.parse(link.trim()).getScheme();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class HomeFragment extends Fragment {
        public HomeFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_home, container, false);

            currentWebView = rootView.findViewById(R.id.webView);

            currentWebView = prepareWebView(currentWebView, rootView);

            String link = getActivity().getIntent()
                    .getStringExtra("link");

            if(link.isEmpty() || homeLinkState == 1 || !isWebLink(link)) {
                currentWebView.loadUrl(homeUrl);
            } else {
                String url = "";
                if(link.contains("?"))
                    url = link + "&version=" + AppUtils.getVersion();
                else
                    url = link + "?version=" + AppUtils.getVersion();

                currentWebView.loadUrl(url);
            }

            // Slot 5 is what the logo click, back handling and tab reselection use for the home
            // page.
            webViews[5] = currentWebView;

            return rootView;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class CatsFragment extends Fragment {
        public CatsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_cats, container, false);

            currentWebView = rootView.findViewById(R.id.webView);

            currentWebView = prepareWebView(currentWebView, rootView);

            currentWebView.loadUrl(catsUrl);

            // Slot 4 matches the cats page index in the pager.
            webViews[4] = currentWebView;

            return rootView;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class BusinessFragment extends Fragment {
        public BusinessFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_bussiness, container, false);

            currentWebView = rootView.findViewById(R.id.webView);

            currentWebView = prepareWebView(currentWebView, rootView);

            currentWebView.loadUrl(businessUrl);

            // Slot 3 matches the business page index in the pager.
            webViews[3] = currentWebView;

            return rootView;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static class GalleryFragment extends Fragment {
        public GalleryFragment() {
        }

        /**
         * Builds the native gallery page: stores its views in static fields for the tasks and back
         * handling, adds a loading overlay, starts the gallery list fetch, and on Android 6 and up
         * asks for storage permission with request code 225.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

            galleryRootView = rootView;

            galleryView = rootView.findViewById(R.id.galleryView);
            gallerySubView = rootView.findViewById(R.id.gallerySubView);

            loadingDialog = new LoadingOverlay(mainActivity, "טוען תמונות...", true);
            RelativeLayout galleryRoot = rootView.findViewById(R.id.galleryLayout);
            galleryRoot.addView(loadingDialog.container);

            try {
                new GalleriesTask().execute(rootView);
            } catch (Exception ex) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mainActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 225);
                }
            }

            return rootView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // Code 225 is the storage request from GalleryFragment; a grant starts another gallery
        // fetch on the saved root view, a denial shows a toast saying the permission is needed.
        if (requestCode == 225) {
            boolean permissionResult = grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
            );
            if (permissionResult) {
                try {
                    new GalleriesTask().execute(galleryRootView);
                } catch (Exception ex) {
                }
            } else {
                Toast.makeText(mainActivity, "כדי להציג את הגלריה יש לאפשר שימוש בהרשאה 'אחסון'", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static class BoardFragment extends Fragment {
        public BoardFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_board, container, false);

            currentWebView = rootView.findViewById(R.id.webView);

            currentWebView = prepareWebView(currentWebView, rootView);

            currentWebView.loadUrl(boardUrl);

            // Slot 0 matches the board page index in the pager.
            webViews[0] = currentWebView;

            return rootView;
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public static class EventsFragment extends Fragment {
        public EventsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_events, container, false);

            currentWebView = rootView.findViewById(R.id.webView);

            currentWebView = prepareWebView(currentWebView, rootView);

            currentWebView.loadUrl(eventsUrl);

            // Slot 1 matches the events page index in the pager.
            webViews[1] = currentWebView;

            return rootView;
        }
    }

    /**
     * Fetches the gallery list in the background and, on the UI thread, fills the gallery grid;
     * rootView is saved in the background step so onPostExecute and the click handler can find
     * views in the page passed to execute.
     */
    public static class GalleriesTask extends AsyncTask<View, Void, JSONObject[]> {

        View rootView;

        @Override
        protected JSONObject[] doInBackground(View... params) {
            rootView = params[0];

            String url = AppUtils.getSiteUrl() + "app/get_galleries.php";

            final ApiClient api = new ApiClient();

            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("userpass", "YOUR_API_PASSWORD");
            params1.put("username", "YOUR_API_USERNAME");

            JSONObject json = null;
            try {
                json = api.request(url, "POST", params1);
                Log.d("Create Response", json.toString());
            } catch (Exception ex) {
            }

            if (json == null)
                return null;

            try {
                int success = json.getInt("success");
                int num = json.getInt("num");
                Log.d("Create Response", "" + num);
                if (success == 1) {
                    // The array is sized by the server's num field and filled from the gallries
                    // array, so the two are expected to agree.
                    final JSONObject[] galleries = new JSONObject[num];
                    JSONArray gallriesJson = json.getJSONArray("gallries");

                    for (int i = 0; i < gallriesJson.length(); i++) {
                        galleries[i] = gallriesJson.getJSONObject(i);
                    }

                    return galleries;
                } else {
                    return null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject[] galleries) {

            // The overlay is hidden whether or not galleries arrived, so it never stays up after a
            // failed fetch.
            loadingDialog.hide(true);

            if (galleries != null) {
                rootView.findViewById(R.id.listViewGall).setVisibility(View.VISIBLE);

                GridView grid = rootView.findViewById(R.id.listViewGall);

                grid.setAdapter(new GalleryAdapter(mainActivity, galleries));

                // Opening a gallery stores its id in selectedGalleryId before starting
                // GallerySubTask, which reads it; a missing gallery_id falls back to 0. The list
                // is then hidden, the photo view shown with its content hidden until loaded, and
                // the overlay shown.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        try {
                            selectedGalleryId = galleries[position].getInt("gallery_id");
                        } catch (JSONException e) {
                            selectedGalleryId = 0;
                        }

                        try {
                            new GallerySubTask().execute(rootView);
                        } catch (Exception ex) {
                        }

                        rootView.findViewById(R.id.gallerySubViewTemp).setVisibility(View.GONE);
                        rootView.findViewById(R.id.galleryView).setVisibility(View.GONE);
                        rootView.findViewById(R.id.gallerySubView).setVisibility(View.VISIBLE);
                        loadingDialog.show();

                    }
                });

            } else {
                Toast.makeText(mainActivity.getApplicationContext(), "לא נמצאו תמונות בגלריה", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the photos of selectedGalleryId and fills the photo grid; galleryName starts empty
     * so the swipe screen gets "" if the name is missing.
     */
    public static class GallerySubTask extends AsyncTask<View, Void, JSONObject> {
        View rootView;
        String galleryName;

        public GallerySubTask() {
            super();
            galleryName = "";
        }

        @Override
        protected JSONObject doInBackground(View... params) {
            rootView = params[0];

            String url = AppUtils.getSiteUrl() + "app/get_galleries_photos.php";

            final ApiClient api = new ApiClient();

            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("userpass", "YOUR_API_PASSWORD");
            params1.put("username", "YOUR_API_USERNAME");
            params1.put("gId", "" + selectedGalleryId);

            JSONObject json = null;
            try {
                json = api.request(url, "POST", params1);
                Log.d("Create Response", json.toString());
            } catch (Exception ex) {
                Log.d("Create Response", "crash");
            }

            if (json == null)
                return null;

            // success and num are only read and logged; the JSON is returned whatever they hold,
            // and onPostExecute decides from the photos array.
            try {
                int success = json.getInt("success");
                int num = json.getInt("num");
                Log.d("Create Response", "" + num);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("error Response", "1");
            }
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject photosJson) {

            // Reveals the photo area hidden when the gallery was opened, then removes the overlay.
            rootView.findViewById(R.id.gallerySubViewTemp).setVisibility(View.VISIBLE);

            loadingDialog.hide(true);

            if (photosJson != null) {
                try {
                    JSONArray photosArray = photosJson.getJSONArray("photos");

                    // Both arrays are rebuilt for this gallery, replacing the previous one's; a
                    // parse failure leaves both null.
                    galleryPhotos = new JSONObject[photosArray.length()];
                    galleryPhotoJson = new String[photosArray.length()];

                    for (int i = 0; i < photosArray.length(); i++) {
                        galleryPhotos[i] = photosArray.getJSONObject(i);
                        galleryPhotoJson[i] = galleryPhotos[i].toString();

                    }

                } catch (JSONException e) {
                    galleryPhotos = null;
                    galleryPhotoJson = null;
                    e.printStackTrace();
                }

                TextView title = rootView.findViewById(R.id.gallerySubTitle);
                TextView desc = rootView.findViewById(R.id.gallerySubDes);
                try {
                    title.setText(galleryName = photosJson.getString("gallery_name"));
                    // A missing, empty or literal "null" description clears the text so an earlier
                    // gallery's description is not left showing.
                    if (photosJson.getString("gallery_txt") != null
                            && !photosJson.getString("gallery_txt").isEmpty()
                            && !photosJson.getString("gallery_txt").equals("null"))
                        desc.setText(photosJson.getString("gallery_txt"));
                    else
                        desc.setText("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                GridView grid = rootView.findViewById(R.id.gridViewGall);

                grid.setAdapter(new GalleryAdapter2(mainActivity, galleryPhotos));


                // Tapping a photo opens GallerySwipe with every photo as a JSON string, the count,
                // the tapped index as the start image and the gallery name.
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        Intent i = new Intent(mainActivity, GallerySwipe.class);
                        i.putExtra("objectsArray", galleryPhotoJson);
                        i.putExtra("count", galleryPhotos.length);
                        i.putExtra("curImage", position);
                        i.putExtra("name", galleryName);
                        mainActivity.startActivity(i);
                    }
                });

            } else {
                Toast.makeText(mainActivity.getApplicationContext(), "לא נמצאו גלריות", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the share dialog for the link only when the platform reports it can show link content;
     * otherwise nothing happens.
     */
    public static void shareToFacebook(String url) {
        ShareDialog dialog;

        if (ShareDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));
            ShareLinkContent linkContent = builder.build();

            dialog = new ShareDialog(currentActivity);
            dialog.show(linkContent);
        }
    }

    /**
     * Downloads an image off the UI thread and puts it into the given ImageView; any failure
     * yields null, which clears the view's image.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView view) {
            imageView = view;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            String urlString = params[0]; // URL to call

            Bitmap img = null;

            try {
                try (InputStream in = new URL(urlString).openStream()) {
                    img = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                return null;
            }

            return img;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Tapping the current tab again resets that page: the gallery returns from photos to the list,
     * and a web page that has moved off its start URL loads it again. A page already on its start
     * URL is left as is.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        if (tab.getPosition() == 2) {
            if (galleryView.getVisibility() == View.INVISIBLE || galleryView.getVisibility() == View.GONE) {
                galleryView.setVisibility(View.VISIBLE);
                gallerySubView.setVisibility(View.GONE);
            }
        } else {

            Boolean reloadPage = false;
            String urlToReload = "";

            // Only web tabs get here with webViewMode true; a slot not yet filled by its fragment
            // is skipped.
            if (webViewMode)
                if (webViews[tab.getPosition()] != null) {
                    WebView wv = webViews[tab.getPosition()];

                    if (tab.getPosition() == 5) {
                        if (!wv.getUrl().equals(homeUrl)) {
                            urlToReload = homeUrl;
                            reloadPage = true;
                        }
                    } else if (tab.getPosition() == 4) {
                        if (!wv.getUrl().equals(catsUrl)) {
                            urlToReload = catsUrl;
                            reloadPage = true;
                        }
                    } else if (tab.getPosition() == 3) {
                        if (!wv.getUrl().equals(businessUrl)) {
                            urlToReload = businessUrl;
                            reloadPage = true;
                        }
                    } else if (tab.getPosition() == 1) {
                        if (!wv.getUrl().equals(eventsUrl)) {
                            urlToReload = eventsUrl;
                            reloadPage = true;
                        }
                    } else if (tab.getPosition() == 0) {
                        if (!wv.getUrl().equals(boardUrl)) {
                            urlToReload = boardUrl;
                            reloadPage = true;
                        }
                    }


                    if (reloadPage)
                        wv.loadUrl(urlToReload);

                }
        }
    }

    /**
     * True on web tabs and false on the gallery tab, written only by onTabSelected.
     */
    private static Boolean webViewMode;

    /**
     * Fills the tab icon, moves the pager, and records whether the page is a web page so back
     * presses and reselection choose the right handling.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        tab.setIcon(fullTabIcons[tab.getPosition()]);
        pager.setCurrentItem(tab.getPosition());

        if (tab.getPosition() == 2)
            webViewMode = false;
        else
            webViewMode = true;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        tab.setIcon(emptyTabIcons[tab.getPosition()]);
    }

    /**
     * Multi-file chooser callback from the chrome client, answered and cleared in onActivityResult
     * for request code 999.
     */
    public static ValueCallback<Uri[]> fileUploadCallbackArray;
    /**
     * Used as the picked file's URI when the chooser returns RESULT_OK with no intent.
     */
    public static String cameraImagePath;
    public static ValueCallback<Uri> fileUploadCallback;

    /**
     * Handles three request codes: 999 answers the file chooser, 1 answers pendingFileCallback,
     * and 99 is the no-internet screen. The 999 block and the later 1/99 block both run, but an
     * early return in one skips the rest.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] result = null;
            // On Android 5 and up a result is built only for RESULT_OK on code 999; the callback
            // gets it only if non-null, and is cleared in every case that reaches the end.
            if (resultCode == Activity.RESULT_OK && requestCode == 999) {
                if (null == fileUploadCallbackArray) {
                    return;
                }
                if (intent == null) {
                    if (cameraImagePath != null) {
                        result = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        result = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            if (result != null) {
                fileUploadCallbackArray.onReceiveValue(result);
            }
            fileUploadCallbackArray = null;
        } else {
            // Before Android 5 the single-file callback is always answered on code 999, with null
            // when the user cancelled or no intent came back.
            if (requestCode == 999) {
                if (null == fileUploadCallback) {
                    return;
                }
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            }
        }


        if (requestCode == 1) {
            if (null == pendingFileCallback) {
                return;
            }

            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            pendingFileCallback.onReceiveValue(result);
            pendingFileCallback = null;
        } else if (requestCode == 99) {
            // RESULT_OK from the no-internet screen rebuilds this activity to retry; anything else
            // closes it.
            if (resultCode == Activity.RESULT_OK) {
                //Internet now ok
                mainActivity.recreate();
            } else {
                //no Internet
                finish();
            }
        }
    }

    /**
     * Arms a timer of 1000 * 60 * 5 = 300000 ms, which marks the session expired if the app stays
     * away for five minutes, then pauses every web page.
     */
    @Override
    protected void onPause() {
        pauseHandler = new Handler();
        pauseHandler.postDelayed(pauseRunnable = new Runnable() {
            @Override
            public void run() {
                sessionExpired = true;
            }
        }, 1000 * 60 * 5);

        super.onPause();

        for (int i = 0; i < webViews.length; i++) {
            if (webViews[i] != null)
                webViews[i].onPause();
        }
    }

    /**
     * Resumes the web pages, and if the pause timer fired, restarts through SplashScreen and
     * closes this activity. The flag is cleared and the pending timer cancelled so a short absence
     * leaves no mark.
     */
    @Override
    protected void onResume() {
        super.onResume();

        homeLinkState = 0;

        for (int i = 0; i < webViews.length; i++) {
            if (webViews[i] != null)
                webViews[i].onResume();
        }

        if (sessionExpired) {
            Intent i = new Intent(this, SplashScreen.class);
            startActivity(i);
            finish();
        }
        sessionExpired = false;

        if (pauseHandler != null)
            pauseHandler.removeCallbacks(pauseRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Handles full-screen video by swapping the activity's content view, and opens file choosers
     * for web pages.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        /**
         * Reverses onShowCustomView: removes the video view, tells the WebView it is hidden, and
         * puts the saved content layout back as the content view.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }

            customView.setVisibility(View.GONE);
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            contentLayout.setVisibility(View.VISIBLE);
            setContentView(contentLayout);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time; a second request is refused by telling its
            // callback straight away that it is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            //Loading videos
            contentLayout = findViewById(R.id.container);
            contentLayout.setVisibility(View.GONE);

            fullscreenContainer = new FrameLayout(MainActivityNew.this);
            fullscreenContainer.setLayoutParams(layoutParams);


            fullscreenContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(layoutParams);
            fullscreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.setVisibility(View.VISIBLE);
            setContentView(fullscreenContainer);
        }

        /**
         * Keeps the callback for onActivityResult and starts the system chooser with code 999;
         * returning true tells the WebView the callback will be answered.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            fileUploadCallbackArray = filePathCallback;
            startActivityForResult(fileChooserParams.createIntent(), 999);
            return true;
        }

    }
}
