/*
 * Calls ApiClient against the site started by Site.start: a known endpoint parses, while an
 * unknown path and a closed port both give an empty object.
 */
package caldavex.Modiinet;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void failuresGiveAnEmptyReply() throws Exception {
        Site.start();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gId", "11");
        assertEquals(1, new ApiClient().request(Site.url + "app/get_galleries_photos.php", "POST", params).getInt("success"));
        assertEquals(0, new ApiClient().request(Site.url + "app/missing.php", "POST", params).length());
        // Port 1 on localhost normally has no listener, so the connection itself fails.
        assertEquals(0, new ApiClient().request("http://localhost:1/app/get_weather.php", "POST", params).length());
    }
}
