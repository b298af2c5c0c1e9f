package helpers;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;

import link.dijitalsanat.launcher;

import main.Helper;

public class Logging {
    /**
     * Entries stay in memory until a successful deployToProvider sends them.
     */
    private static ArrayList<String> logs = new ArrayList<>();

    public static synchronized void recordLog(String logText) {
        // Each entry starts with the local date-time in ISO format.
        logs.add(LocalDateTime.now() + " " + logText);
    }

    public static void recordLog(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        recordLog(sw.toString());
    }

    /**
     * Sends every entry as a JSON array, Base64 of its UTF-8 bytes, in the logText field, form-encoded
     * so that a '+' of the Base64 text survives. The sent entries are removed only if the call does
     * not throw; entries recorded during the call stay for the next one. Entries come from many
     * threads, so the list is read and changed under the class lock.
     */
    public static void deployToProvider() {
        boolean success = false;
        String json;
        int sent;
        synchronized (Logging.class) {
            json = new Gson().toJson(logs);
            sent = logs.size();
        }
        try {
            Helper.getContentToURL(launcher.protocol + "://api.example/v1/deploying_logs",
                    "logText=" + URLEncoder.encode(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8),
                    Helper.getSessionCode());
            success = true;
        } catch (Exception e) {
        }
        if (success) {
            synchronized (Logging.class) {
                logs.subList(0, Math.min(sent, logs.size())).clear();
            }
        }
    }
}
