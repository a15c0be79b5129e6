package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {
    private MainActivityNew main;
    private WebView home;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        main = Site.openMain(null).get();
        home = MainScreenTest.webView(main, MainActivityNew.HomeFragment.class);
        client = shadowOf(home).getWebViewClient();
    }

    private Intent open(String url) {
        assertTrue(client.shouldOverrideUrlLoading(home, url));
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linksOpenTheirAppsOrLoadInPlace() {
        assertIntent(Intent.ACTION_DIAL, "tel:035551234", open("tel:035551234"));
        assertIntent(Intent.ACTION_VIEW, "whatsapp://send?text=hi", open("whatsapp://send?text=hi"));
        assertIntent(Intent.ACTION_VIEW, "https://other.example/a?blank=1", open("https://other.example/a?blank=1"));
        assertIntent(Intent.ACTION_VIEW, "https://other.example/b", open(Site.url + "out?blank=https://other.example/b"));
        assertIntent(Intent.ACTION_VIEW, "tel:035551234", open("blank:tel:035551234"));
        assertIntent(Intent.ACTION_SENDTO, "mailto:news@portal.example", open("mailto:news@portal.example"));
        assertIntent(Intent.ACTION_VIEW, "geo:31.9,35.0", open("geo:31.9,35.0"));
        assertIntent(Intent.ACTION_VIEW, "waze://?ll=31.9,35.0", open("waze://?ll=31.9,35.0"));

        assertNull(open(Site.url + "mobile2/news/8"));
        assertEquals(Site.url + "mobile2/news/8", shadowOf(home).getLastLoadedUrl());
    }

    @Test
    public void imageViewerLinkOpensArticleGallery() {
        String pics = "[{\"href\":\"a.jpg\"},{\"href\":\"b.jpg\"}]";
        Intent gallery = open(Site.url + "mobile2/imageviewer?num=1&pics=" + Uri.encode(pics));
        assertEquals(ArticleGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(pics, gallery.getStringExtra("objectsArray"));
        assertEquals(1, gallery.getIntExtra("curImage", 0));
    }

    @Test
    public void facebookShareHandsTheLinkToTheFacebookApp() {
        Intent share = open(Site.url + "mobile2/news/7?facebookshare=1");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals(Site.url + "mobile2/news/7?", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingAppsToastOrFallBackToTheStore() {
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(open("whatsapp://send?text=hi"));
        assertEquals("WhatsApp לא מותקנת אפליקציית על המכשיר", ShadowToast.getTextOfLatestToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, info);
        assertIntent(Intent.ACTION_VIEW, "market://details?id=com.waze", open("waze://?ll=31.9,35.0"));
    }
}
