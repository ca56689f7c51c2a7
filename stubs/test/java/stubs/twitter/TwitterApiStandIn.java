// Stand-in for the Twitter API (a sign-in and posting service that no machine here reaches): an
// HTTP server on localhost with OAuth 1.0a request token, authorize page and access token, and
// status updates with or without media. Each call must be signed (HMAC-SHA1) with the registered
// consumer and the tokens this server issued; the posts are kept.
package stubs.twitter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterApiStandIn {

    /** One status that was posted. */
    public static class Post {
        public final String text;
        public final byte[] media;

        Post(String text, byte[] media) {
            this.text = text;
            this.media = media;
        }
    }

    private static TwitterApiStandIn running;

    private final HttpServer server;
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, String> requestTokenSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokenSecrets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong statusIds = new AtomicLong(1000);

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private TwitterApiStandIn(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", e.toString(), null);
            }
        });
        server.start();
    }

    /**
     * Starts the server once per process for the given consumer (later calls return it) and points
     * twitter4j at it through its twitter4j.* system properties, which twitter4j reads once.
     */
    public static synchronized TwitterApiStandIn start(String consumerKey, String consumerSecret) throws IOException {
        if (running == null) {
            running = new TwitterApiStandIn(consumerKey, consumerSecret);
            String base = running.baseUrl();
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        }
        return running;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = contentType.startsWith("multipart/form-data")
                ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
                : Collections.<String, byte[]>emptyMap();
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.<String, String>emptyMap();
        Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        // twitter4j sends oauth_callback and oauth_verifier as form parameters
        Map<String, String> params = new HashMap<>(form);
        params.putAll(oauth);

        switch (path) {
            case "/oauth/request_token":
                if (!signed(exchange, oauth, query, form, "")) {
                    respond(exchange, 401, "text/plain", "bad signature", null);
                    return;
                }
                String requestToken = randomToken();
                requestTokenSecrets.put(requestToken, randomToken());
                callbacks.put(requestToken, params.get("oauth_callback"));
                respond(exchange, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret="
                        + requestTokenSecrets.get(requestToken) + "&oauth_callback_confirmed=true", null);
                return;
            case "/oauth/authorize":
                String authorized = query.get("oauth_token");
                String callback = authorized == null ? null : callbacks.get(authorized);
                if (callback == null) {
                    respond(exchange, 404, "text/html", "<html><body>Unknown request token</body></html>", null);
                    return;
                }
                String verifier = randomToken();
                verifiers.put(authorized, verifier);
                respond(exchange, 302, "text/html", "", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + authorized + "&oauth_verifier=" + verifier);
                return;
            case "/oauth/access_token":
                String requestSecret = token == null ? null : requestTokenSecrets.get(token);
                if (requestSecret == null || !params.getOrDefault("oauth_verifier", "").equals(verifiers.get(token))
                        || !signed(exchange, oauth, query, form, requestSecret)) {
                    respond(exchange, 401, "text/plain", "refused", null);
                    return;
                }
                requestTokenSecrets.remove(token);
                verifiers.remove(token);
                String accessToken = "1-" + randomToken();
                accessTokenSecrets.put(accessToken, randomToken());
                respond(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
                        + accessTokenSecrets.get(accessToken) + "&user_id=1&screen_name=player", null);
                return;
            case "/1.1/statuses/update.json":
            case "/1.1/statuses/update_with_media.json":
                String accessSecret = token == null ? null : accessTokenSecrets.get(token);
                if (accessSecret == null || !signed(exchange, oauth, query, form, accessSecret)) {
                    respond(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}", null);
                    return;
                }
                String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : form.get("status");
                posts.add(new Post(text, parts.get("media[]")));
                respond(exchange, 200, "application/json", statusJson(text), null);
                return;
            default:
                respond(exchange, 404, "text/plain", "not found", null);
        }
    }

    private String statusJson(String text) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", 1);
        user.put("id_str", "1");
        user.put("name", "player");
        user.put("screen_name", "player");
        long id = statusIds.incrementAndGet();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("created_at", format.format(new Date()));
        status.put("id", id);
        status.put("id_str", String.valueOf(id));
        status.put("text", text);
        status.put("user", user);
        return new ObjectMapper().writeValueAsString(status);
    }

    /** Checks oauth_signature against the HMAC-SHA1 of the request's signature base string. */
    private boolean signed(HttpExchange exchange, Map<String, String> oauth, Map<String, String> query,
                           Map<String, String> form, String tokenSecret) throws Exception {
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !oauth.containsKey("oauth_signature")) {
            return false;
        }
        TreeMap<String, String> params = new TreeMap<>();
        for (Map<String, String> source : java.util.Arrays.asList(oauth, query, form)) {
            for (Map.Entry<String, String> e : source.entrySet()) {
                if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                    params.put(encode(e.getKey()), encode(e.getValue()));
                }
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = exchange.getRequestMethod() + "&" + encode(baseUrl() + exchange.getRequestURI().getPath().substring(1))
                + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(oauth.get("oauth_signature"));
    }

    private static Map<String, String> parseAuthorization(String header) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String item : header.substring(6).split(",")) {
                String[] kv = item.trim().split("=", 2);
                if (kv.length == 2) {
                    params.put(kv[0], URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String item : form.split("&")) {
                String[] kv = item.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** Each part's content by its form field name. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String type, String body, String location) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
