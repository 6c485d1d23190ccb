/*
 * Stand-in for the agency.mobster ad server (https://ads-sdk.example/), which cannot be reached here.
 * A plain HTTP server on loopback (127.0.0.1, a free port) for the library's tests and its example;
 * point the library at it with the system property "mobster.baseUrl" = base().
 *
 * It answers the library's own requests:
 * - GET app/ssp/{inline|flex}/v3?...&{phash|rhash}=token: a banner JSON built from the request's type
 *   and token (see banner()), or 204 (no fill) for a token that was not offered;
 * - GET ud/app?...: 204;
 * - the URLs its banners name: the page (banner.html), show-confirm and close (track/...), the click
 *   target (landing/...) and the reload link (reload/{type}/{token}, answered like an ad request).
 * Every request is recorded, so a test can read what the library asked.
 */
package agency.mobster.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubAdServer {

    private static final String PAGE = "<!doctype html><html><body style=\"margin:0;background:#2a6;color:#fff\">"
            + "<div id=\"ad\">Ad</div><script>function go(u){location.href=u;}"
            + "window.Mobster={data:{},setBannerData:function(d){this.data=d||{};"
            + "document.getElementById('ad').textContent=this.data.token;setTimeout(function(){go('mobster://complete');},0);},"
            + "Animation:{Play:function(){},Pause:function(){}}};"
            + "document.getElementById('ad').onclick=function(){go('mobster://open?link='+encodeURIComponent(Mobster.data.click));};"
            + "addEventListener('load',function(){go('mobster://ready');});</script></body></html>";

    private final HttpServer server;
    /** Offered tokens: banner height in % of the screen and where links open ("browser" or "webview"). */
    private final Map<String, Object[]> offers = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int served;

    public StubAdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public StubAdServer offer(String token, int height, String openIn) {
        offers.put(token, new Object[]{height, openIn});
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Path and query of every request so far whose path starts with the given one (no leading slash). */
    public synchronized List<String> requests(String path) {
        List<String> found = new ArrayList<>();
        for (String r : requests) if (r.startsWith("/" + path)) found.add(r);
        return found;
    }

    /** The first such request, waiting for it at most timeoutMs; null if none came. */
    public synchronized String await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            if (!requests(path).isEmpty()) break;
            wait(left);
        }
        List<String> found = requests(path);
        return found.isEmpty() ? null : found.get(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        synchronized (this) {
            requests.add(uri);
            notifyAll();
        }
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        String body = null;
        int code = 404;
        if (path.length == 4 && path[0].equals("app") && path[1].equals("ssp") && path[3].equals("v3")) {
            body = banner(path[2], param(ex.getRequestURI().getRawQuery(), path[2].equals("inline") ? "phash" : "rhash"));
            code = body != null ? 200 : 204;
        } else if (path.length == 3 && path[0].equals("reload")) {
            body = banner(path[1], URLDecoder.decode(path[2], StandardCharsets.UTF_8));
            code = body != null ? 200 : 204;
        } else if (path[0].equals("ud") || path[0].equals("track")) {
            code = 204;
        } else if (path[0].equals("banner.html") || path[0].equals("landing")) {
            body = path[0].equals("landing") ? "<html><body>Landing page</body></html>" : PAGE;
            code = 200;
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
        }
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The banner JSON (the shape BannerData.parse reads) for an offered token, else null (no fill). */
    private String banner(String type, String token) {
        Object[] offer = token != null ? offers.get(token) : null;
        if (offer == null) return null;
        int b;
        synchronized (this) {
            b = ++served;
        }
        String t = URLEncoder.encode(token, StandardCharsets.UTF_8);
        String id = "?type=" + type + "&token=" + t + "&b=" + b;
        return "{\"height\":" + offer[0] + ",\"position\":\"BOTTOM\",\"scroll\":true,\"open_in\":" + q((String) offer[1])
                + ",\"resource\":" + q(base() + "banner.html" + id)
                + ",\"confirm_show_url\":" + q(base() + "track/show" + id)
                + ",\"banner_data\":{\"b\":" + b + ",\"type\":" + q(type) + ",\"token\":" + q(token)
                + ",\"click\":" + q(base() + "landing/" + t) + ",\"reload\":" + q(base() + "reload/" + type + "/" + t) + "}"
                + ",\"close\":{\"delay\":0,\"pos\":\"TOP_RIGHT\",\"animate\":false,\"url\":" + q(base() + "track/close" + id) + "}}";
    }

    private static String param(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
