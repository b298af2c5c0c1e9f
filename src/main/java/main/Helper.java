package main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import data.LoginInfo;
import data.PlayInfo;

import helpers.ContentCleaner;
import helpers.DownloadManager;
import helpers.Logging;
import helpers.StartingProgram;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;

import javafx.scene.layout.Region;

import link.dijitalsanat.launcher;

/**
 * Shared by the windows: server calls, the saved session, the playlist directory and the plan
 * refresh that feeds the download manager and the player. user.home is read on every call.
 */
public class Helper {
    /**
     * The plan is fetched at once, then every 30,000 ms (30 seconds).
     */
    private static final long PLAN_INTERVAL_MS = 30_000L;
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 30_000;

    /**
     * The first plan is kept and every later one is merged into it, so rotation state survives a
     * refresh. Null until the first plan arrives.
     */
    private static volatile PlayInfo playInfo;
    private static Timer planTimer;

    /**
     * Common look of every window.
     */
    public static void applyStyle(Region root) {
        root.setStyle("-fx-font-family: 'Arial';");
    }

    public static String getContentToURL(String url) throws IOException {
        return getContentToURL(url, "", null);
    }

    public static String getContentToURL(String url, String params) throws IOException {
        return getContentToURL(url, params, null);
    }

    /**
     * POSTs the form params and returns the body. Any status but 200 throws, as does a network
     * failure; the session header is sent only when a code is given.
     */
    public static String getContentToURL(String url, String params, String sessionCode) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        if (sessionCode != null) conn.setRequestProperty("Authorization", "MusicPlayerSessionCode " + sessionCode);
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(params.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream is = conn.getInputStream()) {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Session code of the saved login info, or null when there is none.
     */
    public static String getSessionCode() {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(System.getProperty("user.home") + "/.dijitalsanat/data/info"))) {
            return ((LoginInfo) ois.readObject()).getSessionCode();
        } catch (Exception e) {
            return null;
        }
    }

    private static File playListDirSetting() {
        return new File(System.getProperty("user.home") + "/.dijitalsanat/data/playlistdir");
    }

    private static String savedPlayListDir() {
        try {
            return Files.readString(playListDirSetting().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // Creates dir/.hydwmusicplayer/folders when missing; true when it is a folder that can be written.
    private static boolean usable(String dir) {
        File folders = new File(dir, ".hydwmusicplayer/folders");
        folders.mkdirs();
        return folders.isDirectory() && folders.canWrite();
    }

    /**
     * Saves dir as the playlist location when its folders directory can be written.
     */
    public static boolean setPlayListDir(String dir) {
        if (!usable(dir)) return false;
        try {
            playListDirSetting().getParentFile().mkdirs();
            Files.writeString(playListDirSetting().toPath(), dir, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Logging.recordLog(e);
            return false;
        }
    }

    /**
     * True when a saved playlist location exists and can still be written.
     */
    public static boolean customPlayListDir() {
        String dir = savedPlayListDir();
        return dir != null && usable(dir);
    }

    /**
     * Folder the play lists live in: the saved location's, else the home folder's.
     */
    public static String playListDir() {
        String dir = savedPlayListDir();
        return new File(dir != null ? dir : System.getProperty("user.home"), ".hydwmusicplayer/folders").getPath();
    }

    /**
     * Deletes the folder and everything below it.
     */
    public static void deletePlaylistFolders(String path) {
        try (Stream<Path> files = Files.walk(Paths.get(path))) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            Logging.recordLog(e);
        }
    }

    /**
     * Starts the plan refresh once; later calls do nothing.
     */
    public static synchronized void startPreparing() {
        if (planTimer != null) return;
        planTimer = new Timer("plan-refresh", true);
        planTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refreshPlan();
            }
        }, 0, PLAN_INTERVAL_MS);
    }

    // Without a session nothing is fetched; a failure is logged and the next tick tries again.
    private static void refreshPlan() {
        String sessionCode = getSessionCode();
        if (sessionCode == null) return;
        try {
            String content = getContentToURL(launcher.protocol + "://api.example/v1/get_contents", "", sessionCode);
            PlayInfo fresh = PlayInfo.fromContents(JsonParser.parseString(content).getAsJsonObject());
            if (fresh != null) {
                if (playInfo == null) playInfo = fresh;
                else playInfo.merge(fresh);
                DownloadManager.sync(playInfo);
                ContentCleaner.garbageCollect(playInfo);
            }
        } catch (Exception e) {
            Logging.recordLog("Play plan can not refreshed: " + e);
        }
        Logging.deployToProvider();
    }

    public PlayInfo getPlayInfo() {
        return playInfo;
    }

    /**
     * Reports what plays to the server. The answer may ask for the switch to the v3 player.
     */
    public void sendPing() {
        String[][] fields = {
                {"version", "dijitalsanat.version"},
                {"currentPlaying", "dijitalsanat.currentPlaying"},
                {"currentList", "dijitalsanat.currentList"},
                {"currentPlayList", "dijitalsanat.currentPlayList"},
                {"mediaPlayerStatus", "dijitalsanat.mediaPlayerStatus"},
                {"localIpAddress", "dijitalsanat.localIpAddress"},
                {"hostname", "system.hostname"}
        };
        StringBuilder params = new StringBuilder();
        for (String[] f : fields)
            params.append(f[0]).append('=').append(URLEncoder.encode(System.getProperty(f[1], ""), StandardCharsets.UTF_8)).append('&');
        params.append("volume=").append(StartingProgram.getTargetPortVolume());
        try {
            String content = getContentToURL(launcher.protocol + "://api.example/v1/ping", params.toString(), getSessionCode());
            JsonObject obj = JsonParser.parseString(content).getAsJsonObject();
            JsonElement runElectron = obj.get("runElectron");
            if (runElectron != null && runElectron.getAsBoolean()) StartingProgram.runElectron();
        } catch (Exception e) {
            Logging.recordLog("Ping failed: " + e);
        }
    }

    /**
     * Deletes the downloaded content and forgets the download queue.
     */
    public void deleteMP3Files() {
        deletePlaylistFolders(playListDir());
        DownloadManager.reset();
    }

    /**
     * Forgets the saved session, in both storage forms.
     */
    public void signOut() {
        new File(System.getProperty("user.home") + "/.dijitalsanat/data/info").delete();
        new File(System.getProperty("user.home") + "/.hydwmusicplayer/data/session.json").delete();
    }
}
