/*
 * Performs one HTTP exchange per call and turns the reply into a JSONObject. request encodes the
 * params with encode, then appends them to the URL for non-POST methods or streams them as the
 * body for POST. Only a 2xx status leads to the reply being read and parsed. Every failure path,
 * including a null params map that fails inside encode, ends in an empty JSONObject, and the
 * connection is always disconnected in finally.
 */
package caldavex.Modiinet;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends form-encoded requests to the site's API and parses the JSON reply.
 */
public class ApiClient {

    /**
     * Applies to connecting and to each read, so a stalled server fails the call after about 15
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Params go in the body for "POST" and in the query string otherwise. Any failure (network,
     * HTTP error status, bad JSON) gives an empty JSONObject, never null.
     */
    public JSONObject request(String url, String method, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            String form = encode(params);
            boolean post = "POST".equalsIgnoreCase(method);
            if (!post && form.length() > 0) {
                // Keeps an existing query: "a.php?x=1" with {y: "2"} becomes "a.php?x=1&y=2", and
                // a URL without "?" gets one.
                url += (url.contains("?") ? "&" : "?") + form;
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(post ? "POST" : "GET");

            if (post) {
                byte[] body = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                // The fixed length must be set before getOutputStream and must count the UTF-8
                // bytes, not the string's characters.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e("ApiClient", "HTTP " + status + " from " + url);
                return new JSONObject();
            }

            StringBuilder reply = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    reply.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            // Trimmed so surrounding whitespace does not reach the parser; a reply that is not a
            // JSON object throws and is caught below.
            return new JSONObject(reply.toString().trim());
        } catch (Exception e) {
            Log.e("ApiClient", "Request failed: " + e);
            return new JSONObject();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(HashMap<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty one, so {k: null} encodes to "k="; the order of
            // pairs follows HashMap iteration and is unspecified.
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }
}
