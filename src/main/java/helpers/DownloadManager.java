/*
 * Turns the play plan into per-folder download queues and drains them on a fixed pool of daemon
 * threads. Each file is written to a .downloading temporary and moved into place after size and
 * MD5 checks. sync and updatePriority change the shared queue state under LOCK and then call pump,
 * which starts downloads while slots remain. Each finished runDownload frees its slot, clears or
 * schedules a retry, and calls pump again. The first sync also removes stale files and starts a
 * timer that rehashes downloaded files; the timer deletes mismatches and calls sync so they are
 * queued again.
 */
package helpers;

import data.List;
import data.PlayContent;
import data.PlayInfo;
import data.PlayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import main.Helper;

/**
 * Downloads the content declared in the play plan and keeps it on disk.
 */
public final class DownloadManager {
    /**
     * At most 10 downloads run in total. A folder gets at most 2 of those slots, or 4 while it is
     * a priority folder.
     */
    private static final int MAX_TOTAL = 10;
    private static final int MAX_PER_FOLDER = 2;
    private static final int MAX_PER_PRIORITY_FOLDER = 4;
    /**
     * Both timeouts are in milliseconds; the read timeout applies to each blocking read, not to
     * the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 30_000;
    /**
     * Indexed by the failure count before it is incremented, so the first failure waits 30 s. From
     * the fifth failure onward, every retry waits 10 minutes.
     */
    private static final long[] RETRY_DELAYS_MS = {
            30_000, 60_000, 2 * 60_000, 5 * 60_000, 10 * 60_000
    };
    /**
     * The first checksum pass runs two minutes after start, then every 20 minutes.
     */
    private static final long CHECKSUM_INTERVAL_MS = 20 * 60_000L;
    private static final String DOWNLOADING = ".downloading";
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

    /**
     * Guards every collection and counter below, plus started and priorityFolders.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile because findContent and verifyChecksums read it without taking LOCK.
     */
    private static volatile PlayInfo info;

    /**
     * Insertion-ordered, so when two folders tie on every pump criterion, the one queued first
     * wins; that is why pump uses a strict comparison.
     */
    private static final Map<String, ArrayDeque<String>> folderQueues = new LinkedHashMap<>();
    /**
     * Entries that drop to zero are pruned at the end of each pump.
     */
    private static final Map<String, Integer> activeByFolder = new HashMap<>();
    private static final Set<String> tracked = new HashSet<>(); // folder/name keys that are queued or running
    /**
     * Keys whose download is running. Until the download finishes, each such key is also in
     * tracked.
     */
    private static final Set<String> active = new HashSet<>();
    /**
     * Holds the serveCounter value from when the folder last received a slot. A counter is used
     * instead of time, so every serve is strictly newer. Folders that were never served default to
     * 0 and go first.
     */
    private static final Map<String, Long> lastServed = new HashMap<>();
    private static long serveCounter = 0;
    private static Set<String> priorityFolders = new HashSet<>();
    private static int activeTotal = 0;
    /**
     * Element 0 is the number of failed attempts. Element 1 is the earliest time, in epoch
     * milliseconds, at which the key may be queued again.
     */
    private static final Map<String, long[]> failures = new HashMap<>(); // key -> {attempt, nextTry}
    /**
     * The stamp format is length:mtime:md5. A stored hash is reused only while both the length and
     * the mtime still match.
     */
    private static final Map<String, String> verified = new HashMap<>(); // path -> "len:mtime:md5"

    private static boolean started = false;

    /**
     * Daemon threads do not keep the JVM alive, and their priority sits one step below normal so
     * downloads yield to playback threads.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(MAX_TOTAL, r -> {
        Thread t = new Thread(r, "content-download");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private DownloadManager() {
    }

    /**
     * The flag is set under the lock, so only the first caller goes on to clean up and start the
     * timer. clearStale still checks active itself, because another sync may start downloads in
     * parallel.
     */
    private static void startIfNeeded() {
        synchronized (LOCK) {
            if (started) return;
            started = true;
        }
        clearStale();
        Timer t = new Timer("content-checksum", true);
        t.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                verifyChecksums();
            }
        }, 2 * 60_000L, CHECKSUM_INTERVAL_MS);
    }

    /**
     * Gives the plan to download: enqueues the missing content, drops what falls out of the plan.
     */
    public static void sync(PlayInfo playInfo) {
        if (playInfo == null) return;
        startIfNeeded();
        synchronized (LOCK) {
            info = playInfo;
            long now = System.currentTimeMillis();
            Set<String> expected = new HashSet<>();
            for (PlayList p : playInfo.getPlayLists()) {
                if (p == null) continue;
                for (PlayContent c : p.contents) {
                    // Streams and items without a URL or local folder are neither downloaded nor
                    // expected. Any queued entry for them is therefore dropped below.
                    if (c.isStream() || c.getURL() == null || c.getLocalDir() == null) continue;
                    String key = key(c.getLocalDir(), c.getLocalName());
                    expected.add(key);
                    // Skipped when the file is already queued, already running, or already present
                    // on disk.
                    if (tracked.contains(key) || c.localFileExist()) continue;
                    long[] f = failures.get(key);
                    if (f != null && now < f[1]) continue; // still waiting for the next retry
                    folderQueues.computeIfAbsent(c.getLocalDir(), x -> new ArrayDeque<>()).add(c.getLocalName());
                    tracked.add(key);
                }
            }
            // Queued names that left the plan are removed and untracked. Downloads that are
            // already running are not stopped here.
            for (Map.Entry<String, ArrayDeque<String>> e : folderQueues.entrySet())
                e.getValue().removeIf(name -> {
                    String k = key(e.getKey(), name);
                    if (expected.contains(k)) return false;
                    tracked.remove(k); // dropped from the plan
                    return true;
                });
            // Backoff is forgotten for keys that are no longer planned. If such a key returns, it
            // starts again at the 30 s delay.
            failures.keySet().retainAll(expected);
            priorityFolders = computePriority(playInfo);
            pump();
        }
    }

    /**
     * Recomputes the priority folders; running downloads are not interrupted.
     */
    public static void updatePriority(PlayInfo playInfo) {
        if (playInfo == null) return;
        Set<String> next = computePriority(playInfo);
        synchronized (LOCK) {
            // An unchanged set needs no new pump pass.
            if (next.equals(priorityFolders)) return;
            priorityFolders = next;
            pump();
        }
    }

    /**
     * Forgets queued work, failures and verified hashes, keeping only the files being downloaded.
     */
    public static void reset() {
        synchronized (LOCK) {
            folderQueues.clear();
            // Running keys stay tracked so the cleaner keeps sparing their files; runDownload
            // untracks each one when it finishes.
            tracked.retainAll(active);
            failures.clear();
            verified.clear();
        }
    }

    /**
     * Is the file queued or being downloaded? The cleaner does not touch those files.
     */
    public static boolean isTracked(String folderUuid, String fileName) {
        // Stripping the suffix maps a partial temporary to the key of its final name.
        if (fileName.endsWith(DOWNLOADING))
            fileName = fileName.substring(0, fileName.length() - DOWNLOADING.length());
        synchronized (LOCK) {
            return tracked.contains(key(folderUuid, fileName));
        }
    }

    /**
     * The set starts with the current list's ordered entries, when present and not a stream,
     * followed by the quick-start folder. If reading the plan throws, the set keeps whatever was
     * added before the exception.
     */
    private static Set<String> computePriority(PlayInfo playInfo) {
        Set<String> s = new LinkedHashSet<>();
        try {
            List current = playInfo.getCurrentlyList();
            if (current != null && !current.isStream() && current.getOrderedList() != null)
                s.addAll(current.getOrderedList());
            // The quick start folder is a priority too.
            if (playInfo.getQuickStart() != null && playInfo.getQuickStart().getFolderUuid() != null)
                s.add(playInfo.getQuickStart().getFolderUuid());
        } catch (Exception ignored) {
        }
        return s;
    }

    private static String key(String folder, String name) {
        return folder + "/" + name;
    }

    // Must be called while holding LOCK
    private static void pump() {
        // Example: folder A is a priority folder with 3 active downloads, and B is not a priority
        // folder and has none. A is still below its cap of 4, and priority 0 beats 1, so A wins
        // despite having more active downloads. Between two non-priority folders with one active
        // download each, the folder with the smaller lastServed wins.
        while (activeTotal < MAX_TOTAL) {
            // Priority folders first, then the folder with the fewest active downloads,
            // then the one served longest ago.
            String best = null;
            int bestPrio = 0;
            int bestActive = 0;
            long bestServed = 0;
            for (Map.Entry<String, ArrayDeque<String>> e : folderQueues.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                String uuid = e.getKey();
                boolean isPriority = priorityFolders.contains(uuid);
                int act = activeByFolder.getOrDefault(uuid, 0);
                if (act >= (isPriority ? MAX_PER_PRIORITY_FOLDER : MAX_PER_FOLDER)) continue;
                int prio = isPriority ? 0 : 1;
                long served = lastServed.getOrDefault(uuid, 0L);
                if (best == null || prio < bestPrio
                        || prio == bestPrio && (act < bestActive || act == bestActive && served < bestServed)) {
                    best = uuid;
                    bestPrio = prio;
                    bestActive = act;
                    bestServed = served;
                }
            }
            // No folder has both a queued name and a free slot.
            if (best == null) break;
            String name = folderQueues.get(best).poll();
            String k = key(best, name);
            // A file already on disk uses no slot, and the loop selects again.
            if (new File(Helper.playListDir(), k).exists()) { // already on disk
                tracked.remove(k);
                continue;
            }
            // Incrementing before storing gives each serve a unique, larger value.
            lastServed.put(best, ++serveCounter);
            activeTotal++;
            activeByFolder.merge(best, 1, Integer::sum);
            active.add(k);
            String folder = best;
            pool.submit(() -> runDownload(folder, name));
        }
        // A folder's queue is removed only when it is empty and none of that folder's downloads
        // are running.
        folderQueues.entrySet().removeIf(e -> e.getValue().isEmpty()
                && activeByFolder.getOrDefault(e.getKey(), 0) == 0); // Don't accumulate the queue
        activeByFolder.values().removeIf(v -> v <= 0);
    }

    /**
     * Runs on a pool thread without the lock; only the bookkeeping at the end takes LOCK.
     */
    private static void runDownload(String folder, String name) {
        String k = key(folder, name);
        boolean ok = false;
        String error = null;
        try {
            // When an exception is thrown, ok stays false and its class and message are added to
            // the failure log.
            PlayContent c = findContent(folder, name);
            if (c == null) // no longer in the plan, nothing to download
                ok = true;
            else
                ok = download(c);
        } catch (Exception e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        synchronized (LOCK) {
            activeTotal--;
            activeByFolder.merge(folder, -1, Integer::sum);
            active.remove(k);
            tracked.remove(k);
            if (ok) {
                failures.remove(k);
            } else {
                long[] f = failures.computeIfAbsent(k, x -> new long[2]);
                // On the first failure, f[0] is 0, so the delay is 30,000 ms and f[0] becomes 1.
                // On the sixth failure, f[0] is 5, min(5, 4) is 4, and the delay is 600,000 ms.
                long delay = RETRY_DELAYS_MS[(int) Math.min(f[0], RETRY_DELAYS_MS.length - 1)];
                f[0]++;
                f[1] = System.currentTimeMillis() + delay;
                Logging.recordLog("Download failed (" + f[0] + "): " + k + (error != null ? " - " + error : ""));
            }
            // The freed slot lets the next queued file start.
            pump();
        }
    }

    private static PlayContent findContent(String folder, String name) {
        // Reads the volatile plan once, so the rest of this lookup uses a single consistent plan.
        PlayInfo i = info;
        if (i == null) return null;
        PlayList p = i.getPlayList(folder);
        if (p == null) return null;
        for (PlayContent c : p.contents)
            if (name.equals(c.getLocalName())) return c;
        return null;
    }

    private static boolean download(PlayContent c) throws Exception {
        File dir = new File(Helper.playListDir(), c.getLocalDir());
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, c.getLocalName());
        // An existing final file counts as success, and nothing is fetched.
        if (file.exists()) return true;
        File tmp = new File(dir, c.getLocalName() + DOWNLOADING);
        HttpURLConnection conn = (HttpURLConnection) new URL(c.getURL()).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        try {
            // getResponseCode opens the connection; any status other than 200 becomes a failure.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            // This is -1 when the length is unknown, so the size check below applies only to
            // positive values.
            long expected = conn.getContentLengthLong();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    md5.update(buffer, 0, len);
                }
            }
            long size = tmp.length();
            if (size == 0) throw new IOException("empty file");
            // Example: the header says 1000000 but 999000 bytes were written, which fails with
            // "incomplete 999000/1000000".
            if (expected > 0 && size != expected)
                throw new IOException("incomplete " + size + "/" + expected);
            String hash = hex(md5.digest());
            String want = c.getMd5();
            // When the plan gives no MD5, any non-empty file of the announced length is accepted.
            if (want != null && !want.isEmpty() && !want.equalsIgnoreCase(hash))
                throw new IOException("md5 mismatch");
            // The final name appears only after every check has passed. REPLACE_EXISTING covers a
            // file that was created in the meantime.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            synchronized (LOCK) { // Record the hash so verifyChecksums need not rehash the file.
                verified.put(file.getPath(), file.length() + ":" + file.lastModified() + ":" + hash);
            }
            return true;
        } catch (Exception e) {
            // Deleting the partial keeps it from being mistaken for content. The rethrow lets
            // runDownload log the error and schedule a retry.
            tmp.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Removes leftover .downloading files and 0-byte files that are not being downloaded.
     */
    private static void clearStale() {
        File[] dirs = new File(Helper.playListDir()).listFiles();
        if (dirs == null) return;
        int removed = 0;
        for (File d : dirs) {
            // Only UUID-named folders are touched, the same rule ContentCleaner uses.
            if (!d.isDirectory() || !UUID_RE.matcher(d.getName()).matches()) continue;
            File[] files = d.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.isFile()) continue;
                synchronized (LOCK) {
                    // Files of a running download are kept, whether under their final or their
                    // partial name.
                    if (active.contains(key(d.getName(), f.getName().replace(DOWNLOADING, "")))) continue;
                    // Removes partial and 0-byte files that are not running, including queued ones.
                    // Under the lock, so no download of the file can start between check and delete.
                    if ((f.getName().endsWith(DOWNLOADING) || f.length() == 0) && f.delete()) removed++;
                }
            }
        }
        if (removed > 0) Logging.recordLog("Download manager: " + removed + " stale file(s) removed");
    }

    /**
     * Checksum verification at regular intervals; a mismatching file is deleted and downloaded again.
     */
    private static void verifyChecksums() {
        PlayInfo i = info;
        if (i == null) return;
        int removed = 0;
        for (PlayList p : i.getPlayLists()) {
            if (p == null) continue;
            for (PlayContent c : p.contents) {
                String want = c.getMd5();
                // A file is verified only when the plan gives a non-empty MD5 and the item is not
                // a stream.
                if (want == null || want.isEmpty() || c.isStream()) continue;
                File f = c.getLocalFile();
                if (f == null) continue;
                synchronized (LOCK) {
                    // Queued or running files are skipped so that a download in progress is never
                    // hashed or deleted.
                    if (tracked.contains(key(c.getLocalDir(), c.getLocalName()))) continue;
                }
                // Reuse the stored hash while size and mtime are unchanged.
                String stamp = f.length() + ":" + f.lastModified() + ":";
                String known;
                synchronized (LOCK) {
                    known = verified.get(f.getPath());
                }
                String hash;
                // Example: a stored value of 2048:5000:abc… with the file still at 2048 bytes and
                // mtime 5000 reuses the hash abc…. Any change in length or mtime forces a rehash.
                if (known != null && known.startsWith(stamp)) {
                    hash = known.substring(stamp.length());
                } else {
                    try {
                        hash = fileMd5(f);
                    } catch (Exception e) {
                        // A file that cannot be read is skipped on this pass and tried again on
                        // the next.
                        continue;
                    }
                    synchronized (LOCK) {
                        verified.put(f.getPath(), stamp + hash);
                    }
                }
                // The verified entry is dropped only when the mismatching file was actually
                // deleted.
                if (!want.equalsIgnoreCase(hash) && f.delete()) {
                    synchronized (LOCK) {
                        verified.remove(f.getPath());
                    }
                    removed++;
                    Logging.recordLog("Deleted wrong file!: " + f.getPath());
                }
            }
        }
        // sync enqueues the deleted files again and recomputes the priority folders, with the
        // newest plan, which a sync may have set during this pass.
        if (removed > 0) sync(info); // Queue the deleted files again.
    }

    /**
     * Reads the file in 64 KiB chunks, so memory use stays fixed whatever the file's size.
     */
    private static String fileMd5(File f) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            int len;
            while ((len = is.read(buffer)) != -1) md5.update(buffer, 0, len);
        }
        return hex(md5.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Formats each byte as two lowercase hex digits, including negative bytes, giving 32
        // characters for an MD5 digest. The comparisons use equalsIgnoreCase, so the plan's hash
        // may be in either case.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
