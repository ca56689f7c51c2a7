// Stand-in for the crash server's upload endpoint (HockeyApp's service, not reached from here): an
// HTTP server on localhost that takes POST /api/2/apps/{app id}/crashes/upload (multipart, the
// dump as attachment0 and a description as log), keeps each upload and answers 201 Created.
package stubs.crash;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StandInHttp;

public class CrashUploadStandIn {

    /** One received crash report. */
    public static class Upload {
        public final String appId;
        public final byte[] dump;
        public final String log;

        Upload(String appId, byte[] dump, String log) {
            this.appId = appId;
            this.dump = dump;
            this.log = log;
        }
    }

    private static final Pattern UPLOAD = Pattern.compile("/api/2/apps/([0-9a-f]{32})/crashes/upload");

    private final HttpServer server;
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    public CrashUploadStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = UPLOAD.matcher(exchange.getRequestURI().getPath());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches() || !contentType.startsWith("multipart/form-data")) {
                StandInHttp.respond(exchange, 404, "text/plain", "not found");
                return;
            }
            Map<String, byte[]> parts = StandInHttp.parseMultipart(StandInHttp.readAll(exchange.getRequestBody()), contentType);
            if (!parts.containsKey("attachment0")) {
                StandInHttp.respond(exchange, 422, "application/json", "{\"status\":\"error\",\"message\":\"no dump\"}");
                return;
            }
            byte[] log = parts.get("log");
            uploads.add(new Upload(matcher.group(1), parts.get("attachment0"), log == null ? "" : new String(log, StandardCharsets.UTF_8)));
            StandInHttp.respond(exchange, 201, "application/json", "{\"status\":\"success\"}");
        });
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
