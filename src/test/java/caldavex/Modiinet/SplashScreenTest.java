package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() throws Exception {
        Site.start();
    }

    private static String linkFor(String opening) {
        Intent next = Site.splash(opening);
        assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("link");
    }

    @Test
    public void launcherOpensMainWithNoLink() {
        assertEquals("", linkFor(null));
    }

    @Test
    public void sitePathsAreRoutedUnderMobile2() {
        assertEquals(Site.url + "mobile2/news/7?app=1", linkFor("https://portal.example/mobile2/news/7"));
        assertEquals(Site.url + "mobile2/news/7?id=3&app=1", linkFor("https://portal.example/mobile2/news/7?id=3"));
        assertEquals(Site.url + "mobile2/events/3", linkFor("https://portal.example/events/3"));
    }

    @Test
    public void urlParameterPassesOnlyForTheSiteAndItsSubdomains() {
        assertEquals("http://localhost/a", linkFor("https://portal.example?url=http://localhost/a"));
        assertEquals("http://localhost/a", linkFor("https://portal.example/news?url=http://localhost/a"));
        assertEquals("https://www.localhost/b", linkFor("https://portal.example?url=https://www.localhost/b"));
        assertEquals("https://news.localhost/c", linkFor("https://portal.example?url=https://news.localhost/c"));
        assertEquals("", linkFor("https://portal.example?url=https://badlocalhost/d"));
        assertEquals("", linkFor("https://portal.example?url=ftp://localhost/e"));
        assertEquals("", linkFor("https://portal.example?url="));
        assertEquals("", linkFor("https://portal.example"));
    }
}
