/*
 * Shared set-up for the GUI tests. One local HTTP server per JVM answers every request the program
 * sends, and each test gets a fresh temporary folder as user.home. Each request is recorded in
 * calls before it is dispatched: register and get_detail always get 403, other paths go to the
 * route a test put in routes, and unknown paths get 404. Tests call start before anything that
 * reads the home folder and fx before building windows, then drive and check the program with
 * onFx, awaitFx and calls.
 */
package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import data.LoginInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import link.dijitalsanat.launcher;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The test server and home folder. Every host the program calls is reached through an HTTP proxy
 * setting that points at one server in the test JVM; the licence calls are always refused.
 */
public class Fixture {
    public interface Route {
        void handle(HttpExchange ex, String body) throws IOException;
    }

    /**
     * One recorded request: the path without its query, the first Authorization header or null,
     * and the body read as UTF-8.
     */
    public record Call(String path, String auth, String body) {}

    /**
     * Keyed by exact path. Nothing here removes entries, so routes stay across tests in one JVM,
     * and a test should put every route it relies on.
     */
    public static final Map<String, Route> routes = new ConcurrentHashMap<>();
    public static final List<Call> calls = new CopyOnWriteArrayList<>();
    public static Path home;
    private static HttpServer server;
    private static boolean fxStarted;

    /** Starts the server once per JVM and points user.home at a fresh folder. */
    public static void start() throws IOException {
        // The server, the proxy properties and launcher.protocol are set up only on the first
        // call; later calls only make a new home folder.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                calls.add(new Call(path, ex.getRequestHeaders().getFirst("Authorization"), body));
                Route route = routes.get(path);
                // These two paths are refused before routes is consulted, so a route put for them
                // is never used.
                if (path.equals("/v1/register") || path.equals("/v1/get_detail")) reply(ex, 403, "{\"response\":\"error\"}");
                else if (route != null) route.handle(ex, body);
                else reply(ex, 404, "");
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            // With http.proxyHost and http.proxyPort set, plain-HTTP requests made through
            // java.net URL connections go to this server whatever host they name, which is why
            // launcher.protocol is switched to http.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            launcher.protocol = "http";
        }
        // Each call makes a new folder under target/homes, so files one test writes are not seen
        // by the next.
        home = Files.createTempDirectory(Files.createDirectories(Path.of("target/homes")), "home");
        System.setProperty("user.home", home.toString());
    }

    public static void fx() {
        if (fxStarted) return;
        fxStarted = true;
        // Platform.startup may be called only once per JVM, hence the flag. Implicit exit is off
        // so that closing a test's last window does not stop the FX toolkit for later tests.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        // Blocks the caller until the job has run on the FX thread; an exception from the job
        // comes back wrapped in an ExecutionException. Called from the FX thread itself, this
        // would wait forever.
        return task.get();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds; fail throws, so the loop ends on timeout.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** The first node below root that passes the test, or null. */
    public static Node find(Parent root, Predicate<Node> test) {
        for (Node n : root.getChildrenUnmodifiable()) {
            if (test.test(n)) return n;
            Node found = n instanceof Parent p ? find(p, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    public static Labeled labeled(Parent root, String text) {
        return (Labeled) find(root, n -> n instanceof Labeled l && text.equals(l.getText()));
    }

    /** The showing window that holds a label or button with this text, or null; on the FX thread. */
    public static Window showing(String text) {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && labeled(w.getScene().getRoot(), text) != null).findFirst().orElse(null);
    }

    /** Waits until the lookup, run on the FX thread, finds something, and gives what it found. */
    public static <T> T awaitFx(String what, Callable<T> lookup) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        await(what, () -> {
            try {
                found.set(onFx(lookup));
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failed lookup is rethrown
                // unchecked and ends the wait at once.
                throw new IllegalStateException(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    public static List<Call> calls(String path) {
        return calls.stream().filter(c -> c.path().equals(path)).collect(Collectors.toList());
    }

    public static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty key are skipped. Keys stay as sent while values are
            // URL-decoded, so a + in a value becomes a space.
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    public static void reply(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        // A length of -1 tells HttpExchange that no body follows, which an empty reply needs; 0
        // would mean a chunked body of any length.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** A saved session as registration leaves it; active means device and company are active. */
    public static void saveLogin(boolean active) throws IOException {
        // Written with Java serialization to .dijitalsanat/data/info under the current home, so
        // start must have run first to set home.
        LoginInfo info = new LoginInfo("test-session");
        info.setDeviceStatus(active);
        info.setCompanyStatus(active);
        info.setDeviceLocation("Kadıköy Mağazası");
        info.setCompanyName("Acme Ltd");
        Files.createDirectories(home.resolve(".dijitalsanat/data"));
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(home.resolve(".dijitalsanat/data/info").toFile()))) {
            oos.writeObject(info);
        }
    }

    /** A mono 16-bit WAV tone of the given length. */
    public static byte[] wav(double seconds) throws IOException {
        // At 11025 frames a second, 1.5 seconds gives 16537 frames and 33074 bytes of samples.
        int frames = (int) (11025 * seconds);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short v = (short) (3000 * Math.sin(i * 0.25));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(11025, 16, 1, true, false), frames);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Serves data as files.example/<uuid>.wav and gives its folder_contents entry. */
    public static String file(String uuid, String title, byte[] data, String md5) {
        // Routes match on path only, so a request for files.example reaches this route through the
        // proxy.
        routes.put("/" + uuid + ".wav", (ex, body) -> reply(ex, 200, data));
        return String.format("{\"file_uuid\":\"%s\",\"file_extension\":\"wav\",\"file_name\":\"%s\","
                + "\"file_location\":\"%s://files.example/%s.wav\",\"file_md5checksum\":\"%s\"}", uuid, title, launcher.protocol, uuid, md5);
    }

    /** Serves the plan body on get_contents. */
    public static void plan(String musicPlayer) {
        // The argument goes in unescaped as the musicPlayer value, so it must already be JSON;
        // plan("{}") gives an empty object.
        routes.put("/v1/get_contents", (ex, body) -> reply(ex, 200, "{\"response\":\"success\",\"musicPlayer\":" + musicPlayer + "}"));
    }
}
