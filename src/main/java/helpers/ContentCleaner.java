/*
 * Builds the set of local names that each playlist in the plan expects. It then walks the
 * UUID-named folders under the playlist directory and deletes files that are not expected, not
 * tracked by DownloadManager and not a recently touched .downloading file. orphanSince persists
 * across calls and records when each path was first seen unreferenced. Because the method is
 * synchronized, concurrent passes cannot interleave their updates to that map.
 */
package helpers;

import data.PlayContent;
import data.PlayInfo;
import data.PlayList;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import main.Helper;

/**
 * Deletes content files that no playlist references any more. A file is deleted only once it has stayed
 * unreferenced continuously for {@link #GRACE_MS}.
 */
public class ContentCleaner {
    /**
     * Six hours, in milliseconds.
     */
    private static final long GRACE_MS = 6 * 3_600_000L;
    /**
     * A .downloading file modified within the last four minutes counts as in progress, even when
     * DownloadManager no longer tracks it.
     */
    private static final long DOWNLOADING_FRESH_MS = 240_000L;
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

    private static final Map<String, Long> orphanSince = new HashMap<>();

    public static synchronized void garbageCollect(PlayInfo info) {
        // An empty plan must never wipe the content.
        if (info == null || info.getPlayLists().isEmpty()) return;

        Map<String, Set<String>> expected = new HashMap<>();
        for (PlayList p : info.getPlayLists()) {
            Set<String> names = new HashSet<>();
            for (PlayContent c : p.contents)
                names.add(c.getLocalName());
            expected.put(p.getName(), names);
        }

        long now = System.currentTimeMillis();
        Set<String> seen = new HashSet<>();
        int removed = 0;
        File[] dirs = new File(Helper.playListDir()).listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (!dir.isDirectory() || !UUID_RE.matcher(dir.getName()).matches()) continue;
            Set<String> names = expected.get(dir.getName());
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName();
                if ((names != null && names.contains(name))
                        || DownloadManager.isTracked(dir.getName(), name)
                        || name.endsWith(".downloading") && now - f.lastModified() < DOWNLOADING_FRESH_MS)
                    continue;
                String path = f.getPath();
                seen.add(path);
                orphanSince.putIfAbsent(path, now);
                // Suppose a file is first seen unreferenced at time t. It is deleted on the first
                // pass at or after t + 21,600,000 ms. If the delete fails, the entry is kept and
                // the delete is retried on the next pass.
                if (now - orphanSince.get(path) < GRACE_MS) continue;
                if (f.delete()) {
                    removed++;
                    orphanSince.remove(path);
                }
            }
            // Remove the directory only for a playlist that no longer exists at all, and only while it is empty.
            String[] rest = dir.list();
            if (names == null && rest != null && rest.length == 0) dir.delete();
        }
        // A path that was not an orphan on this pass loses its timestamp, so the grace clock
        // restarts if it is orphaned again. This covers a file that is referenced again, one that
        // is gone, and one in a folder whose listing failed.
        orphanSince.keySet().removeIf(path -> !seen.contains(path));
        if (removed > 0)
            Logging.recordLog("Garbage collect: " + removed + " file(s) removed");
    }
}
