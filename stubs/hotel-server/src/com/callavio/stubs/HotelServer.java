// Stand-in for the hotel content server (POST /checkpin, POST /package, the package zip and its images),
// for local runs and tests. It serves its data folder (hotel.json, pin.txt, img/*.png, *.html), read again on
// every request; "${base}" in hotel.json becomes this server's base URL.
package com.callavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HotelServer {

    private static final int RESULT_OK = 1001;
    private static final int RESULT_BAD_AUTH_KEY = 3001;
    private static final int RESULT_NO_HOTEL = 3014;
    private static final int RESULT_NO_NEWER_PACKAGE = 3017;

    private final File dataDir;
    private final byte[] secret;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    /** dataDir: the data folder; secret: the key of the HMAC-MD5 authKey (the app's SecretKeyHolder key). */
    public HotelServer(File dataDir, String secret) {
        this.dataDir = dataDir;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts on 127.0.0.1:port (0 = a free port); returns the base URL, e.g. "http://127.0.0.1:8080". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: [port (8080; 0 = free)] [data folder (stubs/hotel-server/data)] [secret (YOUR_SECRET_KEY)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/hotel-server/data");
        String secret = args.length > 2 ? args[2] : "YOUR_SECRET_KEY";
        System.out.println(new HotelServer(data, secret).start(port));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && ("/checkpin".equals(path) || "/package".equals(path))) {
                Map<String, Object> answer = answerApi(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            } else if (!post && "/package.zip".equals(path)) {
                Package pkg = new Package();
                // The link names the version it was given for; once the data has moved on it is gone (404).
                boolean current = ("version=" + pkg.version).equals(ex.getRequestURI().getQuery());
                send(ex, current ? 200 : 404, "application/zip", current ? pkg.zip : new byte[0]);
            } else if (!post && path.matches("/(img/[\\w-]+\\.png|[\\w-]+\\.html)")) {
                File f = new File(dataDir, path.substring(1));
                if (f.isFile()) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answer of /checkpin or /package to the form body (userId, authKey, parameters). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> answerApi(String path, String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String parameters = form.get("parameters");
        if (parameters == null || !authKey(parameters).equals(form.get("authKey"))) {
            return result(RESULT_BAD_AUTH_KEY, "bad authKey");
        }
        Map<String, Object> request = (Map<String, Object>) Json.parse(parameters);
        Package pkg = new Package();
        String pin = new String(Files.readAllBytes(new File(dataDir, "pin.txt").toPath()), StandardCharsets.UTF_8).trim();
        if (!pin.equals(request.get("pin"))
                || ("/package".equals(path) && number(request.get("hotelId")) != number(pkg.hotel.get("hotel_id")))) {
            return result(RESULT_NO_HOTEL, "no hotel for this PIN");
        }
        Map<String, Object> answer = result(RESULT_OK, null);
        Map<String, Object> params = new LinkedHashMap<>();
        answer.put("parameters", params);
        if ("/checkpin".equals(path)) {
            // An unpublished hotel answers 1001 with empty parameters.
            if (Boolean.TRUE.equals(pkg.hotel.get("hotel_published"))) {
                params.put("id", pkg.hotel.get("hotel_id"));
                params.put("name", pkg.hotel.get("hotel_name"));
                params.put("country", pkg.hotel.get("hotel_country"));
                params.put("city", pkg.hotel.get("hotel_city"));
                if (pkg.hotel.get("hotel_logo") != null) {
                    params.put("logo", pkg.hotel.get("hotel_logo"));
                }
            }
        } else if (number(request.get("version")) < pkg.version) {
            params.put("link", base + "/package.zip?version=" + pkg.version);
            params.put("version", pkg.version);
            params.put("fileSize", pkg.json.length);
            params.put("compressSize", pkg.zip.length);
        } else {
            return result(RESULT_NO_NEWER_PACKAGE, "no newer package");
        }
        return answer;
    }

    private static Map<String, Object> result(int code, String errorMessage) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", code);
        if (errorMessage != null) {
            answer.put("errorMessage", errorMessage);
        }
        return answer;
    }

    /** Lowercase hex HMAC-MD5 of the raw parameters text. */
    private String authKey(String parameters) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(secret, "HmacMD5"));
        return String.format("%032x", new BigInteger(1, mac.doFinal(parameters.getBytes(StandardCharsets.UTF_8))));
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** The package as the data folder holds it now: compact JSON (one zip entry) with ${base} filled in. */
    private class Package {
        final Map<String, Object> hotel;
        final long version;
        final byte[] json;
        final byte[] zip;

        @SuppressWarnings("unchecked")
        Package() throws IOException {
            String text = new String(Files.readAllBytes(new File(dataDir, "hotel.json").toPath()), StandardCharsets.UTF_8);
            Object root = Json.parse(text.replace("${base}", base));
            hotel = (Map<String, Object>) ((Map<String, Object>) root).get("hotel");
            version = number(hotel.get("hotel_version"));
            json = Json.write(root).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry("package.json"));
                out.write(json);
                out.closeEntry();
            }
            zip = bytes.toByteArray();
        }
    }

    /** Minimal JSON reader (objects keep their key order; numbers as Long or BigDecimal) and compact writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.i != text.length()) {
                throw json.error("end of text expected");
            }
            return value;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private Object value() {
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (!take('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (take(','));
                    expect('}');
                }
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                if (!take(']')) {
                    do {
                        list.add(value());
                    } while (take(','));
                    expect(']');
                }
                return list;
            }
            if (i < s.length() && s.charAt(i) == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error("value expected");
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : new BigDecimal(number);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error("string expected");
            }
            StringBuilder sb = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
                        default: break; // '"', '\\', '/'
                    }
                }
                sb.append(c);
            }
            i++;
            return sb.toString();
        }

        private void skipSpace() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        private boolean take(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    quote(sb, (String) e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    sb.append(',');
                }
                trimComma(sb).append('}');
            } else if (value instanceof List) {
                sb.append('[');
                for (Object item : (List<?>) value) {
                    write(sb, item);
                    sb.append(',');
                }
                trimComma(sb).append(']');
            } else if (value instanceof String) {
                quote(sb, (String) value);
            } else {
                sb.append(value); // Long, BigDecimal, Boolean, null
            }
        }

        private static StringBuilder trimComma(StringBuilder sb) {
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.setLength(sb.length() - 1);
            }
            return sb;
        }

        private static void quote(StringBuilder sb, String text) {
            sb.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
