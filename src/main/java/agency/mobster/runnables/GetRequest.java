/*
 * Sends a single fire-and-forget HTTP GET to the given URL and never reads the response body. A
 * 200 or 204 code is logged as success; other codes are silent and exceptions are only logged, so
 * the caller gets no result.
 */
package agency.mobster.runnables;

import agency.mobster.Mobster;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest implements Runnable {
    private final String request;

    public GetRequest(String request) {
        this.request = request;
    }

    @Override
    public void run() {
        // A null URL sends nothing.
        if (request == null) return;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(request);

            conn = (HttpURLConnection) url.openConnection();
            // Asks the server to close the connection after this response instead of keeping it
            // alive.
            conn.addRequestProperty("Connection", "close");
            conn.setRequestMethod("GET");
            conn.connect();

            int code = conn.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                Log.d(Mobster.getTAG(), "Sending succesful");
            }

        } catch (Exception e) {
            Log.d(Mobster.getTAG(), "load ERR: " + e.toString());
        } finally {
            // Releases the connection on every path, including failures after openConnection.
            if (conn != null) conn.disconnect();
        }
    }
}
