package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static WebView webView(MainActivityNew main, Class<? extends Fragment> section) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (section.isInstance(f)) {
                return f.getView().findViewById(R.id.webView);
            }
        }
        return null;
    }

    private static int iconOf(ActionBar.Tab tab) {
        return shadowOf(tab.getIcon()).getCreatedFromResId();
    }

    @Test
    public void opensHomeAndTabsSwitchPagerAndIcons() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        ActionBar bar = main.getSupportActionBar();
        assertEquals(5, bar.getSelectedNavigationIndex());
        assertEquals(5, MainActivityNew.pager.getCurrentItem());
        assertEquals(Site.url + "mobile2/?app=1&version=1.0",
                shadowOf(webView(main, MainActivityNew.HomeFragment.class)).getLastLoadedUrl());
        assertEquals(R.mipmap.ic_new_home_full, iconOf(bar.getTabAt(5)));

        bar.selectTab(bar.getTabAt(0));
        Site.waitFor(() -> true);
        assertEquals(0, MainActivityNew.pager.getCurrentItem());
        assertEquals(R.mipmap.ic_new_board_full, iconOf(bar.getTabAt(0)));
        assertEquals(R.mipmap.ic_new_home_empty, iconOf(bar.getTabAt(5)));
        WebView board = webView(main, MainActivityNew.BoardFragment.class);
        assertEquals(Site.url + "mobile2/board/?app=1&version=1.0", shadowOf(board).getLastLoadedUrl());

        // Reselecting the tab brings its section back to its root.
        board.loadUrl(Site.url + "mobile2/board/item/4");
        bar.selectTab(bar.getTabAt(0));
        assertEquals(Site.url + "mobile2/board/?app=1&version=1.0", shadowOf(board).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.item3);
        assertEquals(3, MainActivityNew.pager.getCurrentItem());
        main.findViewById(R.id.imageView1).performClick();
        assertEquals(5, MainActivityNew.pager.getCurrentItem());
    }

    @Test
    public void linkFromSplashOpensInHomeTab() throws Exception {
        MainActivityNew main = Site.openMain("https://portal.example/mobile2/news/7").get();
        assertEquals(Site.url + "mobile2/news/7?app=1&version=1.0",
                shadowOf(webView(main, MainActivityNew.HomeFragment.class)).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        WebView home = webView(main, MainActivityNew.HomeFragment.class);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeContainer))).onRefresh();
        assertEquals(1, shadowOf(home).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryThenAsksForASecondPress() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        ShadowWebView home = shadowOf(webView(main, MainActivityNew.HomeFragment.class));
        home.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, home.getGoBackInvocations());
        assertFalse(main.isFinishing());

        home.setCanGoBack(false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("לחץ פעם נוספת על חזור ליציאה", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void weatherShowsItsTextAndIcon() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        assertEquals("18°", ((TextView) main.findViewById(R.id.WeatherTxt)).getText().toString());
        ImageView icon = main.findViewById(R.id.WeatherIcon);
        assertTrue(Site.waitFor(() -> icon.getDrawable() != null));
    }

    @Test
    public void offlineOpensInternetScreenWhoseAnswersRestartOrClose() throws Exception {
        Site.start();
        System.setProperty("site.url", "http://nonexistent.invalid/");
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class, Site.splash(null)).setup();
        MainActivityNew main = controller.get();
        Intent[] asked = {null};
        Site.waitFor(() -> (asked[0] = shadowOf(main).getNextStartedActivity()) != null);
        System.setProperty("site.url", Site.url);
        assertEquals(InternetActivity.class.getName(), asked[0].getComponent().getClassName());

        ActivityController<InternetActivity> retry = Robolectric.buildActivity(InternetActivity.class, asked[0]).setup();
        retry.get().findViewById(R.id.retryBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(retry.get()).getResultCode());
        InternetActivity back = Robolectric.buildActivity(InternetActivity.class, asked[0]).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());

        shadowOf(main).receiveResult(asked[0], Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsAndHides() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        WebChromeClient chrome = shadowOf(webView(main, MainActivityNew.HomeFragment.class)).getWebChromeClient();
        View content = main.findViewById(R.id.container);
        View video = new View(main);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(content.isShown());
        assertTrue(video.isShown());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertFalse(video.isShown());
        assertTrue(main.findViewById(R.id.container).isShown());
    }

    @Test
    public void pageFileInputGetsThePickedFileAndNothingWhenCancelled() throws Exception {
        MainActivityNew main = Site.openMain(null).get();
        WebView home = webView(main, MainActivityNew.HomeFragment.class);
        WebChromeClient chrome = shadowOf(home).getWebChromeClient();
        Uri[][] got = {null};
        ValueCallback<Uri[]> page = value -> got[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        assertTrue(chrome.onShowFileChooser(home, page, params));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://media/external/images/media/5");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, got[0][0]);

        got[0] = null;
        chrome.onShowFileChooser(home, page, params);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertNull(MainActivityNew.fileUploadCallbackArray);
    }

    @Test
    public void sessionExpiresAfterFiveMinutesInTheBackground() throws Exception {
        ActivityController<MainActivityNew> controller = Site.openMain(null);
        controller.pause();
        ShadowLooper.idleMainLooper(Duration.ofMinutes(4).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        controller.resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause();
        ShadowLooper.idleMainLooper(Duration.ofMinutes(5).plusSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        controller.resume();
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
