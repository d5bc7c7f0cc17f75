// Stand-in for the servers the app talks to (not the real ones), written for the tests and the
// README's start: the dispatch server (driverApi/*), the messages server (message/*), the site
// pages shown in the web view with their photo upload (site/*), and the map tiles (tiles/*), in
// one in-memory HTTP server on 127.0.0.1 seeded from seed.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DispatchServer {
    /** A file received by site/upload. */
    public static class Upload {
        public int id;
        public String field, fileName, cookie;
        public byte[] bytes;
        public Map<String, String> query;
    }

    public final DispatchState state;
    public final List<Upload> uploads = new ArrayList<>();
    /** Driver registration forms posted from site/driverRegistration. */
    public final List<Map<String, String>> registrations = new ArrayList<>();
    /** "user:password" the requests must carry as HTTP Basic auth; null lets every request in. */
    public volatile String basicAuth;
    protected final HttpServer http;
    protected final ExecutorService executor = Executors.newCachedThreadPool();
    protected final String baseUrl;
    protected byte[] tile;

    /** Starts on 127.0.0.1 at port (0 = any free port), seeded from seed.json. */
    public static DispatchServer start(int port) throws IOException {
        return new DispatchServer(port, null);
    }

    public DispatchServer(int port, Path seedFile) throws IOException {
        state = new DispatchState((JSONObject) JSONValue.parse(new String(readSeed(seedFile), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        baseUrl = "http://127.0.0.1:" + getPort() + "/";
        state.baseUrl = baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The app's server address (server 0); it is also announced as postmanDomain (server 1). */
    public String getBaseUrl() {
        return baseUrl;
    }

    public DispatchState.Driver driver(String login) {
        synchronized (state) {
            for (DispatchState.Driver d : state.drivers.values()) {
                if (d.login.equals(login)) {
                    return d;
                }
            }
            return null;
        }
    }

    public List<JSONObject> history(String login) {
        synchronized (state) {
            return new ArrayList<>(driver(login).history);
        }
    }

    public DispatchState.Order order(int id) {
        return state.orders.get(id);
    }

    /** The file named by the stub.seed setting, else stubs/server/stubs/seed.json, else the classpath copy. */
    protected static byte[] readSeed(Path seedFile) throws IOException {
        Path path = seedFile != null ? seedFile : Paths.get(System.getProperty("stub.seed", "stubs/server/stubs/seed.json"));
        if (Files.exists(path)) {
            return Files.readAllBytes(path);
        }
        try (InputStream in = DispatchServer.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed not found: " + path.toAbsolutePath());
            }
            return in.readAllBytes();
        }
    }

    // ---------------------------------------------------------------------------------------------
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (basicAuth != null && !("Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("driverApi/") || path.startsWith("message/")) {
                api(ex, path);
            } else if (path.equals("site/driverRegistration")) {
                registration(ex);
            } else if (path.equals("site/carReviewMobile")) {
                carReview(ex);
            } else if (path.equals("site/upload") && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if (path.matches("tiles/\\d+/\\d+/\\d+\\.png")) {
                send(ex, 200, "image/png", tile());
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A JSON body in, a JSON reply out (gzip when accepted); errors as {"error", "additional"}. */
    protected void api(HttpExchange ex, String path) throws IOException {
        Object body = JSONValue.parse(new String(read(ex), StandardCharsets.UTF_8));
        Object reply;
        int status = 200;
        if (!(body instanceof JSONObject)) {
            reply = DispatchState.obj("error", "ValidationError", "additional", "JSON object expected");
            status = 400;
        } else {
            try {
                reply = state.call(path, (JSONObject) body);
            } catch (DispatchState.ApiError e) {
                reply = e.additional == null ? DispatchState.obj("error", e.code)
                        : DispatchState.obj("error", e.code, "additional", e.additional);
                status = e.httpStatus;
            }
        }
        byte[] bytes = JSONValue.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, status, "application/json; charset=utf-8", bytes);
    }

    // ---------------------------------------------------------------------------------------------
    protected static final String PAGE_HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>%s</title><script>"
            + "function upload(url, field, out) { window['done_' + out] = function (r) {"
            + " var d = typeof r === 'string' ? JSON.parse(r) : r;"
            + " document.getElementById(out).textContent = d ? d.fileName + ' (' + d.size + ' bytes)' : 'not sent'; };"
            + " appApi.chooseAndUpload(url, field, 'done_' + out); }"
            + "</script></head><body><h3>%s</h3>";
    protected static final String CLOSE = "<p><button onclick=\"appApi.clearHistory(); appApi.close()\">Close</button></p>";

    protected void registration(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder(String.format(PAGE_HEAD, "Registration", "Driver registration"));
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = query(new String(read(ex), StandardCharsets.UTF_8));
            if (form.getOrDefault("name", "").trim().isEmpty() || !form.getOrDefault("phone", "").matches("\\+?\\d{10,15}")) {
                html.append("<p>Please give your name and phone number.</p><p><a href=\"driverRegistration\">Back</a></p>");
            } else {
                synchronized (state) {
                    registrations.add(form);
                }
                html.append("<p>Thank you, ").append(escape(form.get("name")))
                        .append(". The dispatcher will call you.</p><script>appApi.clearHistory();</script>").append(CLOSE);
            }
        } else {
            html.append("<form method=\"post\" action=\"driverRegistration\">")
                    .append("<p>Name <input name=\"name\"></p><p>Phone <input name=\"phone\" type=\"tel\"></p>")
                    .append("<p>Licence photo <button type=\"button\" onclick=\"upload('upload?kind=licence', 'photo', 'licence')\">")
                    .append("Choose</button> <span id=\"licence\"></span></p>")
                    .append("<p><button type=\"submit\">Send</button></p></form>").append(CLOSE);
        }
        sendHtml(ex, 200, html.append("</body></html>"));
    }

    protected void carReview(HttpExchange ex) throws IOException {
        String token = query(ex.getRequestURI().getRawQuery()).get("authorization");
        StringBuilder html = new StringBuilder(String.format(PAGE_HEAD, "Inspections", "Car inspections"));
        synchronized (state) {
            DispatchState.Driver me = state.byToken(token);
            if (me == null || !me.brigadier) {
                sendHtml(ex, 403, html.append("<p>Only a signed-in brigadier may inspect cars.</p>").append(CLOSE));
                return;
            }
            for (DispatchState.Driver d : state.drivers.values()) {
                if (d != me && d.cityId == me.cityId && !d.car.isEmpty()) {
                    html.append("<p>").append(escape(d.callsign + " " + d.fullName + ", " + d.car))
                            .append(" <button onclick=\"upload('upload?authorization=").append(token).append("&driverId=")
                            .append(d.id).append("', 'photo', 'car").append(d.id).append("')\">Photo</button> <span id=\"car")
                            .append(d.id).append("\"></span></p>");
                }
            }
        }
        sendHtml(ex, 200, html.append(CLOSE).append("</body></html>"));
    }

    /** Stores the first file part of a multipart/form-data body and answers with what it stored. */
    protected void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = read(ex);
        Upload up = null;
        if (at >= 0) {
            byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (up == null && start >= 0) {
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, boundary, start + boundary.length);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = param(head, "name"), fileName = param(head, "filename");
                if (fileName != null) {
                    up = new Upload();
                    up.field = name;
                    up.fileName = fileName;
                    up.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                }
                start = next;
            }
        }
        if (up == null) {
            sendJson(ex, 400, DispatchState.obj("error", "ValidationError", "additional", "no file part"));
            return;
        }
        up.query = query(ex.getRequestURI().getRawQuery());
        up.cookie = ex.getRequestHeaders().getFirst("Cookie");
        synchronized (state) {
            if (up.query.containsKey("authorization") && state.byToken(up.query.get("authorization")) == null) {
                sendJson(ex, 401, DispatchState.obj("error", "LoginError"));
                return;
            }
            up.id = state.nextId++;
            uploads.add(up);
        }
        sendJson(ex, 200, DispatchState.obj("id", up.id, "field", up.field, "fileName", up.fileName,
                "size", up.bytes.length, "driverId", up.query.get("driverId"), "kind", up.query.get("kind")));
    }

    protected static String param(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    protected static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** One plain 256x256 tile in a pale map colour, as a PNG built by hand. */
    protected synchronized byte[] tile() throws IOException {
        if (tile == null) {
            byte[] raw = new byte[256 * (1 + 256 * 3)];
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 256; x++) {
                    int p = y * (1 + 256 * 3) + 1 + x * 3;
                    raw[p] = (byte) 0xEE;
                    raw[p + 1] = (byte) 0xEA;
                    raw[p + 2] = (byte) 0xDF;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(256).putInt(256).put((byte) 8).put((byte) 2).array());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            tile = png.toByteArray();
        }
        return tile;
    }

    protected static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------------------------------------
    protected static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    protected static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected static byte[] read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    protected static void sendHtml(HttpExchange ex, int status, CharSequence html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // One request a connection: the JDK server may drop a kept-alive connection the client reuses.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
