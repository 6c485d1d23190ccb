package agency.mobster.runnables;

import agency.mobster.Mobster;
import agency.mobster.interfaces.OnBannerLoadingListener;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the loaders: holds the loading listener and reads a GET response body. getResponse never
 * throws, so a loader's run() can rely on it returning either the body or null.
 */
public abstract class LoaderRunnable implements Runnable {

    private static final int TIMEOUT_MS = 15000;

    protected OnBannerLoadingListener bannerLoadingListener;

    public void setOnBannerLoadingListener(OnBannerLoadingListener listener) {
        this.bannerLoadingListener = listener;
    }

    /**
     * Returns the body of a 200 answer, or null for any other code, an empty body or an error.
     */
    protected String getResponse(String request) {
        if (request == null) return null;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(request);

            conn = (HttpURLConnection) url.openConnection();
            // Same as GetRequest: no keep-alive, and the finally block disconnects on every path.
            conn.addRequestProperty("Connection", "close");
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.connect();

            int code = conn.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(Mobster.getTAG(), "load ERR: response code " + code);
                return null;
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            try {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }

            if (body.length() == 0) {
                Log.d(Mobster.getTAG(), "load ERR: empty response");
                return null;
            }

            return body.toString();
        } catch (Exception e) {
            Log.d(Mobster.getTAG(), "load ERR: " + e.toString());
            return null;
        } finally {
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception ignored) { }
        }
    }
}
