/*
 * Stand-in for the platform service: a small local HTTP server that replaces the light-ID web API
 * the SDK calls (base URL lidpfUrl of the licence settings). It is not the real service. It binds
 * to 127.0.0.1 on an ephemeral port and answers from its data file (stubs/server/data.json) and
 * the request. Its activation (licence) endpoint always refuses.
 */
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServiceStub {
    /** Written in the data file wherever a URL must point back at this server. */
    private static final String BASE_URL_MARK = "{baseUrl}";

    private final JSONObject data;
    private final String keyHex;
    private final String ivHex;
    private final List<JSONObject> accessLogs = new ArrayList<>();
    private HttpServer server;
    private volatile int outage;

    /**
     * @param keyHex hex key and ivHex hex IV of the session's cipher keys (licence encryptKeyA and
     *               the IV the test's settings give), used to read the encrypted systemID.
     */
    public PlatformServiceStub(Path dataFile, String keyHex, String ivHex) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        this.keyHex = keyHex;
        this.ivHex = ivHex;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The value for the settings' lidpfUrl, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While not 0, every request is answered with this status (e.g. 503 in maintenance). */
    public void setOutage(int status) {
        outage = status;
    }

    /** The bodies of the access-log uploads received so far, each with the request's terminalDate. */
    public synchronized List<JSONObject> accessLogs() {
        return new ArrayList<>(accessLogs);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The SDK joins lidpfUrl and the path as is, so "//api/..." is the same resource; it is
            // read from the raw text, since URI would take "api" for a host.
            String[] target = ex.getRequestURI().toString().split("\\?", 2);
            String path = target[0].replaceAll("/+", "/");
            Map<String, String> query = parseQuery(target.length > 1 ? target[1] : null);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (outage != 0) {
                send(ex, outage, null);
                return;
            }
            if (path.startsWith("/api/v1/")) {
                String auth = ex.getRequestHeaders().getFirst("X-LIDPF-Authorization");
                if (auth == null || !auth.startsWith("Bearer")) {
                    send(ex, 401, null);
                    return;
                }
            }
            if (post != path.equals("/api/v1/log/application/access")) {
                send(ex, 405, null);
                return;
            }
            switch (path) {
                case "/api/v1/sdk/activate":
                    send(ex, 401, null);
                    break;
                case "/api/v1/sdk/infolist":
                    sendJson(ex, new JSONObject().put("serviceList", serviceList(query.get("serviceID"))));
                    break;
                case "/api/v1/sdk/convertURI":
                case "/api/v1/sdk/convertList":
                    JSONObject links = convert(query);
                    if (links == null) {
                        send(ex, 400, null);
                    } else {
                        sendJson(ex, path.endsWith("URI") ? links : new JSONObject()
                                .put("currentRequestDate", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                                .put("convertList", links));
                    }
                    break;
                case "/api/v1/sdk/cameraparameter":
                    sendJson(ex, data.getJSONObject("cameraParameters").optJSONObject(String.valueOf(query.get("model"))));
                    break;
                case "/api/v1/log/application/access":
                    receiveLog(ex, query.get("terminalDate"));
                    break;
                default:
                    serveAr(ex, path);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, null);
        }
    }

    /** All services, or only the one asked for (none when it is unknown). */
    private JSONObject serviceList(String serviceId) throws JSONException {
        JSONObject services = data.getJSONObject("services");
        if (serviceId == null) {
            return services;
        }
        JSONObject one = new JSONObject();
        if (services.has(serviceId)) {
            one.put(serviceId, services.getJSONObject(serviceId));
        }
        return one;
    }

    /**
     * The links of the decrypted systemID, per service, each echoing the request's systemID. An
     * unknown ID gives an empty object (the SDK's no-result); a systemID that does not decrypt
     * gives null (400).
     */
    private JSONObject convert(Map<String, String> query) throws JSONException {
        String systemId = query.get("systemID");
        String plainId = decrypt(systemId);
        if (plainId == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        JSONObject byService = data.getJSONObject("ids").optJSONObject(plainId);
        if (byService == null) {
            return result;
        }
        String cooperation = query.get("cooperationServiceID");
        for (Iterator<String> it = byService.keys(); it.hasNext(); ) {
            String serviceId = it.next();
            if (cooperation != null && !cooperation.equals(serviceId)) {
                continue;
            }
            JSONArray links = new JSONArray(byService.getJSONArray(serviceId).toString());
            for (int i = 0; i < links.length(); i++) {
                links.getJSONObject(i).put("systemID", systemId);
            }
            result.put(serviceId, links);
        }
        return result;
    }

    /** AES-CBC with PKCS#7 padding (PKCS5 in the JDK's names), Base64 text, as the SDK encrypts. */
    private String decrypt(String base64) {
        if (base64 == null || keyHex == null || ivHex == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(keyHex), "AES"), new IvParameterSpec(hex(ivHex)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void receiveLog(HttpExchange ex, String terminalDate) throws IOException, JSONException {
        JSONObject body;
        try {
            body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body.getJSONArray("logList");
        } catch (JSONException e) {
            body = null;
        }
        if (body == null || terminalDate == null) {
            send(ex, 400, null);
            return;
        }
        synchronized (this) {
            accessLogs.add(body.put("terminalDate", terminalDate));
        }
        sendJson(ex, new JSONObject());
    }

    /**
     * /ar/NAME.json: the configuration of AR contents NAME, its ARCONTENTS_URL pointing at
     * /ar/NAME.zip unless the data names one (none when NAME has no files). /ar/NAME.zip: a zip built now from the data's files,
     * every entry under the one folder NAME/.
     */
    private void serveAr(HttpExchange ex, String path) throws IOException, JSONException {
        String file = path.startsWith("/ar/") ? path.substring(4) : "";
        int dot = file.lastIndexOf('.');
        JSONObject ar = dot > 0 ? data.getJSONObject("ar").optJSONObject(file.substring(0, dot)) : null;
        if (ar == null) {
            send(ex, 404, null);
        } else if (file.endsWith(".json")) {
            JSONObject conf = new JSONObject(ar.getJSONObject("config").toString());
            if (!conf.has("ARCONTENTS_URL") && ar.has("files")) {
                conf.put("ARCONTENTS_URL", BASE_URL_MARK + "/ar/" + file.substring(0, dot) + ".zip");
            }
            sendJson(ex, conf);
        } else if (file.endsWith(".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                JSONObject files = ar.getJSONObject("files");
                for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                    String name = it.next();
                    zip.putNextEntry(new ZipEntry(file.substring(0, dot) + "/" + name));
                    zip.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            send(ex, 200, bytes.toByteArray());
        } else {
            send(ex, 404, null);
        }
    }

    /** 200 with the JSON (base URL marks filled in), or 404 when there is none. */
    private void sendJson(HttpExchange ex, JSONObject json) throws IOException, JSONException {
        if (json == null) {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, json.toString().replace(BASE_URL_MARK, baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
