// Stand-in for the ad server behind Api.load's "url": a small HTTP server on 127.0.0.1 that takes the
// encrypted v3/mraid request (AES/CBC/PKCS5Padding over gzip over {"path":...,"body":...}) and answers,
// encrypted with the same key and iv, an ad built from the request. Test code only; the real server cannot be had here.
package pub.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdServerStub implements AutoCloseable {
    public final String key;
    public final String iv;
    private final HttpServer server;
    private volatile JSONObject lastRequest;

    public AdServerStub(String key, String iv) throws IOException {
        this.key = key;
        this.iv = iv;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The body of the last request that was decoded, or null when none was. */
    public JSONObject lastRequest() {
        return lastRequest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject wrapped;
            JSONObject request;
            try {
                byte[] gzipped = cipher(Cipher.DECRYPT_MODE).doFinal(exchange.getRequestBody().readAllBytes());
                byte[] plain = new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes();
                wrapped = new JSONObject(new String(plain, StandardCharsets.UTF_8));
                request = wrapped.getJSONObject("body");
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (!"v3/mraid".equals(wrapped.optString("path"))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            lastRequest = request;

            String base = url();
            JSONObject ad = new JSONObject()
                    .put("url", base + "ad/" + request.optString("ad_id"))
                    .put("data", "<div class=\"" + request.optString("ad_type") + "\" data-size=\""
                            + request.optString("ad_size") + "\"></div>")
                    .put("timeout", 30000)
                    .put("impression_url", base + "impression/" + request.optString("ad_id"));
            JSONObject answer = new JSONObject()
                    .put("status", "ok")
                    .put("msg", "success")
                    .put("version", "3")
                    .put("data", ad);
            byte[] body = cipher(Cipher.ENCRYPT_MODE).doFinal(answer.toString().getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(iv)));
        return cipher;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
