/*
 * Reads a whole response body with a 15 s connect limit, a 30 s read limit and the app's user
 * agent, decoding it as UTF-8 whatever charset the server names.
 */
package com.synolix.thegoattv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a URL's body as text; a failed request gives "" and is logged. */
public class HttpFetcher {

    public String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", Config.userAgent);
            // getInputStream throws IOException for error statuses such as 404, so those also end
            // in "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                // Runs after try-with-resources has closed the stream, on success and failure
                // alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            FileUtils.writeLog("HttpFetcher " + url + " - " + e.toString());
            return "";
        }
    }
}
