// Stand-in for the signage content server at MyApplication.getHostname(): device registration, campaign polling, QR preview, download reports and the files of one data folder, on 127.0.0.1 only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one data folder over HTTP on the loopback address and records every request as a Call
 * before answering it. handle merges query and form parameters, stores headers case-insensitively,
 * appends the Call and wakes any thread blocked in await. answer then builds a status/data or
 * status/error JSON reply for known API paths, and three notify paths get an empty 200. Any other
 * path is served as a file from the folder, or gets a 404 outside it or when missing. Text bodies
 * have {{host}} replaced by the base URL.
 */
public class ContentServer {

    /** One request as received: path, query and form parameters, headers (names case-insensitive). */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Call(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params
                    + (headers.containsKey("Authorization") ? " Authorization=" + headers.get("Authorization") : "")
                    + (headers.containsKey("AccessToken") ? " AccessToken=" + headers.get("AccessToken") : "");
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();

    private final File dataDir;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger deviceCount = new AtomicInteger();
    private final AtomicInteger tokenCount = new AtomicInteger();
    private String sentCommand = "";

    public ContentServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new ContentServer(new File(args.length > 1 ? args[1] : "stubs/data"), Integer.parseInt(args[0])).start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ContentServer.this.handle(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        System.out.println("[ContentServer] " + dataDir.getAbsolutePath() + " at " + getBaseUrl());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public List<Call> calls(String path) {
        List<Call> list = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.equals(path)) list.add(call);
        }
        return list;
    }

    /** Waits up to timeoutMs for a call to path and returns the first one, or null. */
    public synchronized Call await(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (calls(path).isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return calls(path).isEmpty() ? null : calls(path).get(0);
    }

    public String newDeviceId() {
        String deviceId = "device-" + deviceCount.incrementAndGet();
        devices.add(deviceId);
        return deviceId;
    }

    public String newToken(String deviceId) {
        String token = "token-" + tokenCount.incrementAndGet();
        tokens.put(token, deviceId);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            Call call = new Call(exchange.getRequestMethod(), path, params, headers);
            System.out.println("[ContentServer] " + call);
            for (int i = 0; params.containsKey("clog_uuid[" + i + "]"); i++) {
                System.out.println("[ContentServer]   download log " + i + ": campaign " + params.get("clog_uuid[" + i + "]")
                        + " updated " + params.get("clog_updated[" + i + "]") + " feature " + params.get("clog_feature[" + i + "]")
                        + ", " + params.get("clog_downloaded_file[" + i + "]") + " of " + params.get("clog_total_file[" + i + "]") + " files");
            }
            calls.add(call);
            synchronized (this) {
                notifyAll();
            }
            String json = answer(call);
            if (json != null) {
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/notifyRestart") || path.equals("/notifyUpdate") || path.equals("/notifyUpdateChecker")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                sendFile(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private String answer(Call call) throws IOException {
        String deviceId = call.params.get("device_id");
        switch (call.path) {
            case "/getNewDeviceID":
                return ok("\"" + newDeviceId() + "\"");
            case "/verifyDeviceID":
                if (deviceId == null || !devices.contains(deviceId)) return error(404, "Device ID not found");
                return ok("{\"business\":" + read("business.json") + ",\"player\":" + player(deviceId)
                        + ",\"access_token\":\"" + newToken(deviceId) + "\"}");
            case "/verifyMACAddress":
                return error(403, "This device has no licence");
            case "/checkCampaign":
                String business = read("business.json");
                if (!(field(business, "api_key") + ":" + field(business, "api_secret")).equals(call.headers.get("Authorization"))) {
                    return error(401, "Invalid API key");
                }
                String tokenDevice = tokens.get(String.valueOf(call.headers.get("AccessToken")));
                if (tokenDevice == null || !tokenDevice.equals(deviceId)) return error(3500, "Session expired");
                String campaign = read("campaign.json");
                return ok("{\"command\":\"" + command() + "\",\"updated\":\"" + field(campaign, "updated") + "\",\"campaign\":" + campaign
                        + ",\"advance_and_schedule_campaigns\":[{\"campaign\":" + campaign + ",\"startdate\":\"2024-01-01\",\"starttime\":\"00:00\""
                        + ",\"enddate\":\"2099-12-31\",\"endtime\":\"23:59\",\"is_permanent\":true,\"start_timestamp\":1704067200,\"end_timestamp\":4102444740}]"
                        + ",\"repeating_campaigns\":" + read("repeating.json") + ",\"config\":" + read("config.json")
                        + ",\"player\":" + player(deviceId) + "}");
            case "/previewByQRCode":
            case "/previewByQRCodeOfCampaign":
                String preview = read("campaign.json");
                if (!field(preview, "uuid").equals(call.params.get("qrcode"))) return error(404, "Campaign not found");
                return ok("{\"command\":\"\",\"updated\":\"" + field(preview, "updated") + "\",\"campaign\":" + preview + "}");
            case "/notifyStartDownloadCampaign":
            case "/notifyDownloadingFileInCampaign":
            case "/notifyFinishDownloadCampaign":
                return ok("true");
            default:
                return null;
        }
    }

    /** The content of command.txt, once per content; "" afterwards and when there is none. */
    private synchronized String command() throws IOException {
        String command = new File(dataDir, "command.txt").isFile() ? read("command.txt") : "";
        if (command.equals(sentCommand)) return "";
        sentCommand = command;
        return command;
    }

    private String player(String deviceId) throws IOException {
        return read("player.json").replace("{{device_id}}", deviceId);
    }

    private String read(String name) throws IOException {
        return read(new File(dataDir, name));
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().replace("{{host}}", getBaseUrl());
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String ok(String data) {
        return "{\"status\":1,\"data\":" + data + "}";
    }

    private static String error(int code, String detail) {
        return "{\"status\":0,\"error\":{\"code\":" + code + ",\"detail\":\"" + detail + "\"}}";
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        if (!file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg" : ext.equals("mp4") ? "video/mp4"
                : ext.equals("xml") ? "application/rss+xml; charset=utf-8" : ext.equals("html") ? "text/html; charset=utf-8"
                : ext.equals("json") ? "application/json; charset=utf-8" : ext.equals("txt") ? "text/plain; charset=utf-8"
                : ext.equals("apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        byte[] body = type.contains("charset") ? read(file).getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(file.toPath());
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
