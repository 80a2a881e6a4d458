/*
 * Stand-in for the provider's server and the panel, for the tests and the start command: one
 * small HTTP server on the loopback address whose accounts, lists, series, guide titles and
 * messages come from a data file (stubs/server/data.json by default).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** Bytes served for a stream path, and for the speed test file. */
    public static final int STREAM_BYTES = 256 * 1024, SPEED_TEST_BYTES = 1024 * 1024;

    private final HttpServer server;
    private final JSONObject data;
    /** The query of every user report (ApiIPTV.php?tag=conn) received. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public StubServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public StubServer() throws IOException, JSONException {
        this(new File(System.getProperty("stub.data", "stubs/server/data.json")));
    }

    /** The server's address, such as http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/player_api.php")) {
                reply(exchange, "application/json", playerApi(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/xmltv.php")) {
                reply(exchange, "text/xml", (account(query) == null ? "<tv></tv>" : guide()).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(live|movie|series|timeshift)/.+")) {
                // Every stream path gets the same fixed byte pattern of STREAM_BYTES rather than
                // video, whatever its stream id, and the path is never checked against an account.
                reply(exchange, "video/mp2t", bytes(STREAM_BYTES));
            } else if (path.equals("/speedtest.bin")) {
                reply(exchange, "application/octet-stream", bytes(SPEED_TEST_BYTES));
            } else if (path.equals("/ApiIPTV.php")) {
                reply(exchange, "application/json", panel(exchange.getRequestURI().getRawQuery(), query).getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject account(Map<String, String> query) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(query.get("username")) && account.getString("password").equals(query.get("password"))) {
                return account;
            }
        }
        return null;
    }

    private String playerApi(Map<String, String> query) throws JSONException {
        JSONObject account = account(query);
        String action = query.get("action");
        if (account == null) {
            return "{\"user_info\":{\"auth\":0}}";
        }
        if (action == null) {
            JSONObject userInfo = new JSONObject(account.toString()).put("auth", 1);
            JSONObject serverInfo = new JSONObject().put("url", "127.0.0.1").put("port", server.getAddress().getPort());
            return new JSONObject().put("user_info", userInfo).put("server_info", serverInfo).toString();
        }
        if (action.equals("get_series_info")) {
            JSONObject info = data.getJSONObject("series_info").optJSONObject(String.valueOf(query.get("series_id")));
            return info == null ? "{\"episodes\":{}}" : info.toString();
        }
        String key = action.replaceFirst("^get_", "");
        return data.has(key) ? data.getJSONArray(key).toString() : "[]";
    }

    /** XMLTV: for each live channel with a guide id, hourly programmes from 3 hours ago to 3 ahead. */
    private String guide() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        JSONArray streams = data.getJSONArray("live_streams");
        JSONArray titles = data.getJSONArray("programmes");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (int i = 0; i < streams.length(); i++) {
            String channel = streams.getJSONObject(i).optString("epg_channel_id");
            if (!channel.isEmpty()) {
                xml.append("<channel id=\"").append(channel).append("\"><display-name>").append(streams.getJSONObject(i).getString("name"))
                        .append("</display-name></channel>\n");
                // The guide is made up around the current hour: six one-hour slots per channel,
                // with titles cycled from the data file rather than taken from a real schedule.
                for (int h = -3; h < 3; h++) {
                    xml.append("<programme start=\"").append(format.format(new Date(hour + h * 3600000L))).append("\" stop=\"")
                            .append(format.format(new Date(hour + (h + 1) * 3600000L))).append("\" channel=\"").append(channel)
                            .append("\"><title>").append(titles.getString(Math.floorMod(h + i, titles.length()))).append("</title></programme>\n");
                }
            }
        }
        return xml.append("</tv>\n").toString();
    }

    private String panel(String rawQuery, Map<String, String> query) throws JSONException {
        if ("conn".equals(query.get("tag"))) {
            reports.add(rawQuery);
            return "{\"success\":\"1\"}";
        }
        JSONObject message = data.getJSONObject("messages").optJSONObject(String.valueOf(query.get("userid")));
        return message == null ? "{\"success\":\"0\"}" : new JSONObject(message.toString()).put("success", "1").toString();
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (i * 31 + 7);
        }
        return bytes;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
