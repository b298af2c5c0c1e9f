/*
 * Stand-in for the player's server (api.example, api.vendor.example and player.example), which
 * can't be had here. Run from the project folder, as root for port 443:
 *
 *     java -cp target/launcher.jar stubs/ApiServer.java
 *
 * HTTPS on 127.0.0.1:443. On first start it makes a key pair for the three names with keytool in
 * target/stub/, and a trust store beside it for the program. At every start it writes
 * target/stub/hosts for the program's -Djdk.net.hosts.file: the three names and this machine's own
 * host name, all to 127.0.0.1, so that the program still resolves its own name. The licence calls
 * (register, get_detail) always refuse. The plan is stubs/plan.json, read on every request; the
 * settings are stubs/server.json; the audio files are in stubs/files/. An operator attaches a
 * licence to an idle key with GET /admin/attach?idle_key=...&license_number=...
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    static final File STUB_DIR = new File("target/stub");
    static final String PASSWORD = "changeit";
    static final Path PLAN = Path.of("stubs/plan.json");
    static final Path SETTINGS = Path.of("stubs/server.json");
    static final Path FILES = Path.of("stubs/files");

    /** Idle key to the licence number attached to it ("" while none is). */
    static final Map<String, String> idleKeys = new ConcurrentHashMap<>();
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        STUB_DIR.mkdirs();
        StringBuilder hosts = new StringBuilder("# Written by stubs/ApiServer.java: the stand-in's names and this machine's, all to 127.0.0.1.\n");
        for (String name : new String[] {"api.example", "api.vendor.example", "player.example", InetAddress.getLocalHost().getHostName()})
            hosts.append("127.0.0.1 ").append(name).append('\n');
        Files.writeString(new File(STUB_DIR, "hosts").toPath(), hosts);
        File keyStore = new File(STUB_DIR, "server.p12");
        if (!keyStore.exists()) makeKeys(keyStore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in server on https://127.0.0.1:443, trust store "
                + new File(STUB_DIR, "truststore.p12").getPath() + " (password " + PASSWORD + ")");
    }

    static void makeKeys(File keyStore) throws Exception {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        File cert = new File(STUB_DIR, "server.crt");
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:api.vendor.example,dns:player.example",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", new File(STUB_DIR, "truststore.p12").getPath(), "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject settings = JsonParser.parseString(Files.readString(SETTINGS)).getAsJsonObject();
            switch (path) {
                case "/v2/connection_test":
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/v1/register":
                case "/v1/get_detail":
                    // The licence server is not rebuilt: every licence call is refused.
                    json(ex, 403, "{\"response\":\"error\"}");
                    break;
                case "/v1/idle_device":
                    idleDevice(ex, form(new String(body, StandardCharsets.UTF_8)));
                    break;
                case "/admin/attach":
                    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                    if (!idleKeys.containsKey(q.get("idle_key"))) {
                        json(ex, 404, "{\"response\":\"error\"}");
                        break;
                    }
                    idleKeys.put(q.get("idle_key"), q.getOrDefault("license_number", ""));
                    System.out.println("Licence " + q.get("license_number") + " attached to idle key " + q.get("idle_key"));
                    json(ex, 200, "{\"response\":\"success\"}");
                    break;
                case "/v1/get_contents":
                    json(ex, 200, contents().toString());
                    break;
                case "/v1/ping":
                    System.out.println("ping " + form(new String(body, StandardCharsets.UTF_8)));
                    JsonObject answer = new JsonObject();
                    answer.addProperty("response", "success");
                    if (settings.has("runElectron")) answer.add("runElectron", settings.get("runElectron"));
                    json(ex, 200, answer.toString());
                    break;
                case "/v1/deploying_logs":
                    String logText = form(new String(body, StandardCharsets.UTF_8)).getOrDefault("logText", "");
                    String lines = new String(Base64.getDecoder().decode(logText), StandardCharsets.UTF_8);
                    for (JsonElement line : JsonParser.parseString(lines).getAsJsonArray())
                        System.out.println("log " + line.getAsString());
                    json(ex, 200, "{\"response\":\"success\"}");
                    break;
                case "/v1/check_launcher":
                    String version = settings.get("launcherVersion").getAsString();
                    json(ex, 200, "{\"javaLauncher\":{\"version\":\"" + version
                            + "\",\"jarFile\":\"https://player.example/launcher/" + version + ".jar\"}}");
                    break;
                case "/v3/text-to-speech":
                    textToSpeech(ex, settings, body);
                    break;
                default:
                    if (path.startsWith("/files/")) {
                        serveFile(ex, FILES.resolve(Path.of(path.substring(7)).getFileName()));
                    } else if (path.startsWith("/launcher/")) {
                        serveFile(ex, Path.of(settings.get("launcherJar").getAsString()));
                    } else {
                        json(ex, 404, "{\"response\":\"error\"}");
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, "{\"response\":\"error\"}");
        }
    }

    static void idleDevice(HttpExchange ex, Map<String, String> params) throws IOException {
        String key = params.get("idle_key");
        if (key == null || !idleKeys.containsKey(key)) {
            key = String.format("%06d", random.nextInt(1_000_000));
            idleKeys.put(key, "");
            System.out.println("New idle key " + key);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("response", "success");
        answer.addProperty("idleKey", key);
        if (!idleKeys.get(key).isEmpty()) answer.addProperty("licenseKey", idleKeys.get(key));
        json(ex, 200, answer.toString());
    }

    /** The plan of stubs/plan.json, each folder file given its location and md5 from stubs/files/. */
    static JsonObject contents() throws Exception {
        JsonObject plan = JsonParser.parseString(Files.readString(PLAN)).getAsJsonObject();
        JsonArray folders = plan.getAsJsonObject("musicPlayer").getAsJsonArray("folders");
        for (JsonElement folder : folders) {
            for (JsonElement e : folder.getAsJsonObject().getAsJsonArray("folder_contents")) {
                JsonObject c = e.getAsJsonObject();
                String file = c.remove("file").getAsString();
                c.addProperty("file_location", "https://api.example/files/" + file);
                c.addProperty("file_md5checksum", md5(Files.readAllBytes(FILES.resolve(file))));
            }
        }
        plan.addProperty("response", "success");
        return plan;
    }

    static void textToSpeech(HttpExchange ex, JsonObject settings, byte[] body) throws Exception {
        if (!settings.get("textToSpeech").getAsBoolean()) {
            json(ex, 406, "{\"response\":\"error\"}");
            return;
        }
        String text = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("text").getAsString();
        File wav = File.createTempFile("tts", ".wav");
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", "tr", "-w", wav.getPath(), "--stdin").start();
            try (OutputStream os = p.getOutputStream()) {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (p.waitFor() != 0) throw new IOException("espeak-ng failed");
            String jobId = UUID.randomUUID().toString();
            System.out.println("text-to-speech " + jobId + ": " + text);
            ex.getResponseHeaders().set("X-Job-Id", jobId);
            send(ex, 200, "audio/wav", Files.readAllBytes(wav.toPath()));
        } finally {
            wav.delete();
        }
    }

    static void serveFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            json(ex, 404, "{\"response\":\"error\"}");
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
