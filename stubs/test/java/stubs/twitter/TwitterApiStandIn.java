// Stand-in for the Twitter API (a sign-in and posting service that no machine here reaches): an
// HTTP server on localhost with OAuth 1.0a request token, authorize page and access token, and
// status updates with or without media. Each call must be signed (HMAC-SHA1) with the registered
// consumer and the tokens this server issued; the posts are kept.
package stubs.twitter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInHttp;

import java.io.IOException;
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

/**
 * One instance per process listens on a loopback port, and start() points twitter4j's URLs at it.
 * Calls must come in OAuth order. request_token stores a token secret and callback, and authorize
 * redirects to that callback with a new verifier. access_token swaps a request token and its
 * verifier for an access token, and both status paths require that access token, appending each
 * post to posts.
 */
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
                StandInHttp.respond(exchange, 500, "text/plain", e.toString());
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
        Map<String, String> query = StandInHttp.parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = StandInHttp.readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = contentType.startsWith("multipart/form-data")
                ? StandInHttp.parseMultipart(body, contentType)
                : Collections.<String, byte[]>emptyMap();
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? StandInHttp.parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.<String, String>emptyMap();
        Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        // twitter4j sends oauth_callback and oauth_verifier as form parameters
        Map<String, String> params = new HashMap<>(form);
        params.putAll(oauth);

        switch (path) {
            case "/oauth/request_token":
                if (!signed(exchange, oauth, query, form, "")) {
                    StandInHttp.respond(exchange, 401, "text/plain", "bad signature");
                    return;
                }
                String requestToken = randomToken();
                requestTokenSecrets.put(requestToken, randomToken());
                callbacks.put(requestToken, params.get("oauth_callback"));
                StandInHttp.respond(exchange, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret="
                        + requestTokenSecrets.get(requestToken) + "&oauth_callback_confirmed=true");
                return;
            case "/oauth/authorize":
                String authorized = query.get("oauth_token");
                String callback = authorized == null ? null : callbacks.get(authorized);
                if (callback == null) {
                    StandInHttp.respond(exchange, 404, "text/html", "<html><body>Unknown request token</body></html>");
                    return;
                }
                String verifier = randomToken();
                verifiers.put(authorized, verifier);
                // Redirects at once to the stored callback, skipping the approval page the real
                // service shows the user.
                exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + authorized + "&oauth_verifier=" + verifier);
                StandInHttp.respond(exchange, 302, "text/html", "");
                return;
            case "/oauth/access_token":
                String requestSecret = token == null ? null : requestTokenSecrets.get(token);
                if (requestSecret == null || !params.getOrDefault("oauth_verifier", "").equals(verifiers.get(token))
                        || !signed(exchange, oauth, query, form, requestSecret)) {
                    StandInHttp.respond(exchange, 401, "text/plain", "refused");
                    return;
                }
                requestTokenSecrets.remove(token);
                verifiers.remove(token);
                String accessToken = "1-" + randomToken();
                accessTokenSecrets.put(accessToken, randomToken());
                // Always user 1 with screen name player, while the real service names the account
                // that approved the request.
                StandInHttp.respond(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
                        + accessTokenSecrets.get(accessToken) + "&user_id=1&screen_name=player");
                return;
            case "/1.1/statuses/update.json":
            case "/1.1/statuses/update_with_media.json":
                String accessSecret = token == null ? null : accessTokenSecrets.get(token);
                if (accessSecret == null || !signed(exchange, oauth, query, form, accessSecret)) {
                    // Any refusal, a bad signature included, gets code 89 here, while the real
                    // service reports a bad signature as code 32.
                    StandInHttp.respond(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                    return;
                }
                String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : form.get("status");
                // Repeated texts are kept too, where the real service refuses duplicates.
                posts.add(new Post(text, parts.get("media[]")));
                StandInHttp.respond(exchange, 200, "application/json", statusJson(text));
                return;
            default:
                StandInHttp.respond(exchange, 404, "text/plain", "not found");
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
        // Ids count up from 1001, and the reply holds far fewer fields than the real service's.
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
        // Timestamp and nonce are signed but never checked for age or reuse, unlike the real
        // service, which rejects stale timestamps.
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

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
