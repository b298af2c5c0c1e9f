/*
 * Turns announcement text into a playable audio file. getAudio posts the text as JSON with the
 * session code and streams a successful response into a ".downloading" file under the playlist
 * folder's text-to-speech subfolder. It then sniffs the header to pick wav, aiff or mp3, renames
 * the file and returns it as local PlayContent. Every failure returns null and stores a
 * user-facing reason that getLastError reports. cleanup later empties the same folder, sparing one
 * given file and recent ones.
 */
package helpers;

import com.google.gson.JsonObject;

import data.PlayContent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import link.dijitalsanat.launcher;

import main.Helper;

/** Sesli duyurular. İndirilen duyuru {@code text-to-speech/} altına
 *  TextToSpeech-&lt;id&gt; adıyla kaydedilir; oynatma sonrası {@link #cleanup} ile silinir. */
public class TextToSpeech {

    /**
     * The same value is both the subfolder name and the folder argument given to
     * PlayContent.local, so the two must stay identical.
     */
    public static final String DIR = "text-to-speech";

    /** Bu süreden daha yeni dosyalar cleanup sırasında silinmez. */
    private static final long KEEP_FRESH_MS = 30_000;

    /**
     * Resolved against Helper.playListDir() on every call, so a changed playlist folder is
     * followed; the subfolder is created when missing.
     */
    private static File dir() {
        File d = new File(Helper.playListDir(), DIR);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Son başarısız denemenin anlaşılır nedeni. */
    private static volatile String lastError = null;

    /**
     * A null lastError, either after a blank-text call or before any failure, yields the generic
     * message.
     */
    public static String getLastError() {
        return lastError != null ? lastError : "Anons oluşturulamadı.";
    }

    /** Dosya başlığına bakarak WAV/AIFF biçimini tanır; diğer durumlarda mp3 döndürür. */
    static String detectExtension(File f) {
        // Bytes 0–3 hold the container tag and bytes 8–11 the format tag. For example, "RIFF" plus
        // "WAVE" gives wav, and "FORM" plus "AIFC" gives aiff. Reads shorter than 12 bytes,
        // unreadable files and any other tags all fall back to mp3.
        byte[] header = new byte[12];
        try (InputStream is = Files.newInputStream(f.toPath())) {
            int n = is.read(header);
            if (n >= 12) {
                String riffTag = new String(header, 0, 4, StandardCharsets.US_ASCII);
                String waveTag = new String(header, 8, 4, StandardCharsets.US_ASCII);
                if (riffTag.equals("RIFF") && waveTag.equals("WAVE")) return "wav";
                if (riffTag.equals("FORM") && (waveTag.equals("AIFF") || waveTag.equals("AIFC"))) return "aiff";
            }
        } catch (Exception ignored) {}
        return "mp3";
    }

    /** HTTP hata cevabından loga işe yarar teşhis bilgisi çıkarır
     *  (antetler + kısa gövde — örn. Cloudflare/WAF sayfası buradan anlaşılır). */
    private static String describeFailure(HttpURLConnection conn) {
        // Appends the listed headers that are present as " name=value" pairs, then up to 600 bytes
        // of the error body with whitespace collapsed, cut to 300 characters plus "...". A
        // non-empty result starts with a space, so it can follow the status text directly.
        StringBuilder sb = new StringBuilder();
        for (String h : new String[] {"Server", "cf-ray", "cf-mitigated", "Content-Type"}) {
            String v = conn.getHeaderField(h);
            if (v != null) sb.append(' ').append(h).append('=').append(v);
        }
        try (InputStream es = conn.getErrorStream()) {
            if (es != null) {
                byte[] buf = new byte[600];
                int total = 0, n;
                while (total < buf.length && (n = es.read(buf, total, buf.length - total)) > 0) total += n;
                String body = new String(buf, 0, total, StandardCharsets.UTF_8)
                        .replaceAll("\\s+", " ").trim();
                if (!body.isEmpty()) {
                    sb.append(" body=").append(body.length() > 300 ? body.substring(0, 300) + "..." : body);
                }
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /** Metni sese çevirir, {text-to-speech/} altına indirir ve biçimini belirleyip yeniden adlandırır.
     *  Başarısızlık/özellik-kapalı durumunda sebebi {@link #getLastError()} üzerinden bildirir. */
    public static PlayContent getAudio(String text) {
        // Cleared first so that a reason from an earlier call is never reported for this one.
        // Blank text returns null without recording a reason.
        lastError = null;
        if (text == null || text.trim().isEmpty()) return null;

        HttpURLConnection conn = null;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("text", text);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection)
                    new URL(launcher.protocol + "://api.vendor.example/v3/text-to-speech").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
            conn.setRequestProperty("Accept", "application/json, audio/mpeg");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "MusicPlayerSessionCode " + Helper.getSessionCode());
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }

            // Sends the request and reads the status. Any status other than 200, including other
            // 2xx codes, is handled as a failure.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logging.recordLog("TextToSpeech failed: HTTP " + code
                        + (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE ? " (not enabled for this player)" : "")
                        + describeFailure(conn));
                // 406 = "özellik bu oynatıcı için etkin değil" → kullanıcıya görünür anlaşılır bildirim.
                lastError = code == HttpURLConnection.HTTP_NOT_ACCEPTABLE ? "Sesli duyuru bu cihaz için etkin değil."
                        : "Anons oluşturulamadı (HTTP " + code + ").";
                return null;
            }

            String jobId = conn.getHeaderField("X-Job-Id");
            if (jobId == null || jobId.isEmpty()) jobId = String.valueOf(System.currentTimeMillis());
            // For example, a header value "ab/c.1" becomes "abc1"; a missing header uses the
            // current millisecond time instead.
            jobId = jobId.replaceAll("[^A-Za-z0-9_-]", ""); // dosya adı için güvenli karakterler

            File tmp = new File(dir(), "TextToSpeech-" + jobId + ".downloading");
            try (InputStream is = conn.getInputStream()) {
                // REPLACE_EXISTING overwrites a leftover partial file with the same job id.
                Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // An empty body counts as failure, and the empty file is removed.
            if (tmp.length() == 0) {
                tmp.delete();
                lastError = "Anons oluşturulamadı (boş cevap).";
                return null;
            }

            String fileName = "TextToSpeech-" + jobId + "." + detectExtension(tmp);
            File target = new File(dir(), fileName);
            // The final name replaces any earlier announcement with the same job id.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

            Logging.recordLog("TextToSpeech ready: " + jobId);
            return PlayContent.local(DIR, fileName, "TextToSpeech - " + jobId);
        } catch (Exception e) {
            Logging.recordLog(e);
            lastError = "Anons oluşturulamadı. Bağlantıyı kontrol ediniz.";
            return null;
        } finally {
            // Runs on every return path, including the failure returns.
            if (conn != null) conn.disconnect();
        }
    }

    /** Oynatması biten duyuruları {@code text-to-speech/} altından siler.
     *  keep ile verilen dosya (kanonik yol karşılaştırmasıyla) ve
     *  KEEP_FRESH_MS'den yeni dosyalar bırakılır. */
    public static void cleanup(File keep) {
        // Returns quietly when the folder is missing. Every file is eligible, partial
        // ".downloading" files included. For example, a file modified 10 seconds ago is kept, and
        // one modified 40 seconds ago is deleted unless it is keep. Canonical paths let different
        // spellings of the same file match keep.
        File[] files = new File(Helper.playListDir(), DIR).listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            try {
                if (keep != null && f.getCanonicalPath().equals(keep.getCanonicalPath())) continue;
                if (now - f.lastModified() < KEEP_FRESH_MS) continue; // fazla erken silme
                f.delete();
            } catch (Exception ignored) {}
        }
    }
}
