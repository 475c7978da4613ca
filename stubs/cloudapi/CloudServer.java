// Stand-in for SD Clean's cloud API (no such server can be had here): a small HTTP server on this
// machine for the endpoints CloudApiClient calls, written from the client's code. Every answer the
// client decrypts carries header "dnt": a fresh AES key, encrypted with the private key whose
// certificate (app.cert) the app is signed with. folders.json beside it maps the folders it knows
// to a package, its labels per locale and the files to clean.
// Start: java -cp target/classes:<android-all jar, for org.json> cloudapi.CloudServer [port]
package cloudapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {
    private final HttpServer server;
    private final PrivateKey privateKey;
    private final JSONObject folders;
    private final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final SecureRandom random = new SecureRandom();

    public CloudServer(int port) throws IOException, GeneralSecurityException, JSONException {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("server.key")));
        folders = new JSONObject(new String(read("folders.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/validate/generate", exchange -> handle(exchange, this::generate));
        server.createContext("/validate/val", exchange -> handle(exchange, this::validate));
        server.createContext("/queue/uninstall3", exchange -> handle(exchange, this::uninstall));
        server.createContext("/queue/udata", exchange -> handle(exchange, this::upload));
        server.start();
    }

    /** The certificate the app is signed with: its public key opens the "dnt" header. */
    public static byte[] certificate() throws IOException {
        return read("app.cert");
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Bodies posted to /queue/udata, oldest first. */
    public List<String> uploads() {
        return new ArrayList<String>(uploads);
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange, exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            send(exchange, 400, new byte[0]);
        }
    }

    /** A fresh random code. */
    private void generate(HttpExchange exchange, byte[] body) throws Exception {
        sendEncrypted(exchange, new BigInteger(64, random).toString(16), false);
    }

    /** Echoes echostr when "signture" is the SHA-1 of the sorted token, timestamp and nonce. */
    private void validate(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String[] parts = {"token", request.getString("timestamp"), request.getString("nonce")};
        Arrays.sort(parts);
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
        String expected = String.format("%040x", new BigInteger(1, digest));
        if (!expected.equals(request.getString("signture"))) {
            send(exchange, 403, new byte[0]);
            return;
        }
        sendEncrypted(exchange, request.getString("echostr"), false);
    }

    /** The packages that left the folders it knows of those asked, with their labels in the asked locale. */
    private void uninstall(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String locale = request.getString("locale");
        JSONArray paths = request.getJSONArray("data");
        JSONArray entities = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            JSONObject folder = folders.optJSONObject(paths.getString(i));
            if (folder == null) {
                continue;
            }
            JSONObject labels = folder.getJSONObject("labels");
            JSONArray files = new JSONArray();
            JSONArray folderFiles = folder.getJSONArray("files");
            for (int j = 0; j < folderFiles.length(); j++) {
                files.put(new JSONObject().put("filePath", folderFiles.getString(j)));
            }
            entities.put(new JSONObject()
                    .put("name", folder.getString("package"))
                    .put("packageName", new JSONObject().put("name", labels.optString(locale, labels.getString("default"))))
                    .put("files", files));
        }
        sendEncrypted(exchange, entities.toString(), true);
    }

    /** Keeps what is posted; a GET reads it all back as a JSON array. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, new JSONArray(uploads).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        uploads.add(new String(body, StandardCharsets.UTF_8));
        send(exchange, 200, new byte[0]);
    }

    /** The text encrypted with a fresh AES key; inJson wraps it as {"status":1,"data":Base64}. */
    private void sendEncrypted(HttpExchange exchange, String text, boolean inJson) throws Exception {
        byte[] aesKey = new byte[16];
        random.nextBytes(aesKey);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        byte[] encrypted = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        exchange.getResponseHeaders().set("dnt", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
        if (inJson) {
            String data = Base64.getEncoder().encodeToString(encrypted);
            encrypted = new JSONObject().put("status", 1).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, encrypted);
    }

    /** Gzips a body when the request accepts gzip, as a web server does. */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = CloudServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing " + name);
            }
            return in.readAllBytes();
        }
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud API stand-in on " + server.url() + " (start the app with -Dsdclean.cloud.url=" + server.url() + ")");
    }
}
