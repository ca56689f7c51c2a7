// Stand-in for the CAP cross-promotion server (the maker's server, which cannot be had here): HTTPS
// on localhost with a self-signed certificate. Under /cap/rpc/client/ it answers servertime (plain
// cmd JSON) with its own clock, and every other call (install, uuid, action, a page's web RPC) as
// a secure command: it decrypts the body with the app's secure key, checks the one-time password,
// keeps the call's parameters and answers success. It can be made to fail, to answer a retry
// ecode, or to report maintenance. It also serves the content page its weburl names.
package stubs.cap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.StandInHttp;

public class CapServerStandIn {

    /** One call the server accepted: the endpoint ("install", "uuid", "action", ...) and its parameters. */
    public static class Call {
        public final String endpoint;
        public final Map<String, Object> params;

        Call(String endpoint, Map<String, Object> params) {
            this.endpoint = endpoint;
            this.params = params;
        }

        @Override
        public String toString() {
            return endpoint + " " + params;
        }
    }

    private final HttpsServer server;
    private final int appid;
    private final String secureKey;
    private final ObjectMapper json = new ObjectMapper();

    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /** Endpoints answered with HTTP 500. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    /** When set, this many action calls are answered with retryEcode instead of success. */
    public volatile int retryEcodeAnswers = 0;
    public volatile int retryEcode = 6808;
    public volatile boolean maintenance = false;
    public volatile long resetIntervalMSec = 24L * 60 * 60 * 1000;
    /** Added to this machine's clock to give the server time. */
    public volatile long clockOffsetMSec = 0;

    /**
     * Serves the app with this id and secure key, with the certificate in the key store named by
     * the standin.keystore system property.
     */
    public CapServerStandIn(int appid, String secureKey) throws Exception {
        this.appid = appid;
        this.secureKey = secureKey;
        char[] password = System.getProperty("standin.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/cap/rpc/client/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                StandInHttp.respond(exchange, 500, "text/plain", e.toString());
            }
        });
        server.createContext("/cap/web/content", exchange -> StandInHttp.respond(exchange, 200, "text/html",
                "<html><head><script>function onSetInitValue(reqid, values) {"
                        + " document.body.textContent = decodeURIComponent(values); }</script></head>"
                        + "<body onload=\"location.href='capclient://func/initvalue?reqid=1'\"></body></html>"));
        server.start();
    }

    /** What the SDK is pointed at: CapConfig.sCapServerSandboxHost / sCapServerProductionHost. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public long serverTime() {
        return System.currentTimeMillis() + clockOffsetMSec;
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls kept for one endpoint, in order. */
    public List<Map<String, Object>> callsTo(String endpoint) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.endpoint.equals(endpoint)) {
                    found.add(call.params);
                }
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws Exception {
        String endpoint = exchange.getRequestURI().getPath().substring("/cap/rpc/client/".length());
        if (failing.contains(endpoint)) {
            StandInHttp.respond(exchange, 500, "text/plain", "failing");
            return;
        }
        String form = new String(StandInHttp.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, Object> cmd = json.readValue(StandInHttp.parseForm(form).get("cmd"), Map.class);

        Map<String, Object> response = new LinkedHashMap<>();
        if (endpoint.equals("servertime")) {
            response.put("txid", cmd.get("txid"));
            if (!Integer.valueOf(appid).equals(cmd.get("appid"))) {
                answer(exchange, response, 6805);
                return;
            }
            response.put("maintenance", maintenance);
            response.put("weburl", "https://" + host() + "/cap/web/content");
            response.put("resetinterval", resetIntervalMSec);
            answer(exchange, response, 0);
            return;
        }

        // secure command: {appid, body: AES-128-CBC (zero IV) of the parameters' JSON, URL-safe Base64}
        if (!Integer.valueOf(appid).equals(cmd.get("appid"))) {
            answer(exchange, response, 6805);
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode((String) cmd.get("body")));
        Map<String, Object> params = json.readValue(plain, Map.class);
        response.put("txid", params.get("txid"));
        if (!endpoint.equals("install") && !String.valueOf(params.get("otp")).equals(otp(params))) {
            answer(exchange, response, 6803);
            return;
        }
        calls.add(new Call(endpoint, params));
        if (endpoint.equals("action") && retryEcodeAnswers > 0) {
            retryEcodeAnswers--;
            answer(exchange, response, retryEcode);
            return;
        }
        answer(exchange, response, 0);
    }

    private void answer(HttpExchange exchange, Map<String, Object> response, int ecode) throws IOException {
        response.put("success", ecode == 0);
        response.put("ecode", ecode);
        response.put("servertime", serverTime());
        StandInHttp.respond(exchange, 200, "application/json", json.writeValueAsString(Collections.singletonMap("response", response)));
    }

    /**
     * The one-time password for the call: TOTP (RFC 6238, HMAC-SHA1, 6 digits, 30-second steps) at
     * its txtime, keyed with the secure key, the txtime and the first three characters of its txid.
     */
    private String otp(Map<String, Object> params) throws Exception {
        long txtime = Long.parseLong(String.valueOf(params.get("txtime")));
        String txid = String.valueOf(params.get("txid"));
        byte[] key = (secureKey + txtime + txid.substring(0, Math.min(3, txid.length()))).getBytes(StandardCharsets.UTF_8);
        long step = txtime / 1000 / 30;
        byte[] counter = new byte[8];
        for (int i = 7; i >= 0; i--) {
            counter[i] = (byte) step;
            step >>>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(counter);
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }
}
