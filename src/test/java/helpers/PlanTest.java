/*
 * Tests the background plan refresh end to end against the fixture server, then the two pieces it
 * drives, PlayInfo.merge and ContentCleaner.garbageCollect. The first test saves a login, serves a
 * plan with one folder of two files and calls Helper.startPreparing(), whose timer fetches
 * get_contents at once. It then polls until the downloads settle instead of sleeping. The merge
 * test works on parsed plans alone. The cleaner test plants files on disk and moves the cleaner's
 * recorded times back by reflection instead of waiting out its grace period.
 */
package helpers;

import com.google.gson.JsonParser;

import data.PlayContent;
import data.PlayInfo;
import data.PlayList;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import main.Helper;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plan refresh, the downloads and their checks, the merge and the content cleaner. */
class PlanTest {
    /**
     * The folder id also serves as the directory name under playListDir().
     */
    static final String FOLDER = "b0000000-0000-0000-0000-000000000001";

    static PlayInfo parse(String json) {
        // fromContents may return null, a case refreshPlan in Helper guards against.
        return PlayInfo.fromContents(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void planIsFetchedAndOnlyFilesThatMatchTheirChecksumAreKept() throws Exception {
        Fixture.start();
        Fixture.saveLogin(true);
        // The bad entry is served the 0.3 second audio but declared with the good file's MD5, so
        // its download completes and must then fail the checksum.
        byte[] good = Fixture.wav(0.2), bad = Fixture.wav(0.3);
        Fixture.plan("""
                {"playlists":[{"playlist_uuid":"l-1","playlist_name":"Genel","playlist_status":true,"playlist_contents_orders":["%s"]}],
                 "folders":[{"folder_uuid":"%s","folder_contents":[%s,%s]}]}
                """.formatted(FOLDER, FOLDER, Fixture.file("good", "İyi", good, Fixture.md5(good)),
                Fixture.file("bad", "Bozuk", bad, Fixture.md5(good))));

        // startPreparing schedules its first refresh with no delay. If an earlier test in the same
        // JVM already started the timer, this call does nothing, and the running timer picks up
        // the new plan on its next 30 second tick.
        Helper.startPreparing();

        Path dir = Paths.get(Helper.playListDir(), FOLDER);
        Fixture.await("the good file", () -> Files.exists(dir.resolve("good.wav")));
        // The bad file has to be requested and then dropped from DownloadManager's tracking before
        // the absence checks below mean anything. Without this wait they could pass simply because
        // the download hasn't started yet.
        Fixture.await("the bad file's download", () -> !Fixture.calls("/bad.wav").isEmpty() && !DownloadManager.isTracked(FOLDER, "bad.wav"));
        assertArrayEquals(good, Files.readAllBytes(dir.resolve("good.wav")));
        assertFalse(Files.exists(dir.resolve("bad.wav")));
        // Neither the final name nor the .downloading name of the rejected file may stay behind.
        assertFalse(Files.exists(dir.resolve("bad.wav.downloading")));
        // The plan request must carry the saved session in the Authorization header that
        // getContentToURL builds.
        assertEquals("MusicPlayerSessionCode test-session", Fixture.calls("/v1/get_contents").get(0).auth());
        // getPlayInfo reads the static plan, so a fresh Helper instance sees what the timer
        // stored.
        assertNotNull(new Helper().getPlayInfo().getPlayList(FOLDER));
    }

    @Test
    void mergeKeepsRotationAndShuffleStateOfWhatDidNotChange() {
        // The template leaves the list name and the folder order open, so each merge changes only
        // the field under test.
        String plan = """
                {"musicPlayer":{"playlists":[{"playlist_uuid":"l-1","playlist_name":"%s","playlist_status":true,
                  "playlist_contents_orders":[%s]}],
                 "folders":[{"folder_uuid":"f-1","folder_contents":[{"file_uuid":"x","file_extension":"wav","file_location":"u"}]}]}}""";
        PlayInfo info = parse(plan.formatted("Genel", "\"f-1\",\"f-2\",\"f-3\""));
        // Advances the rotation once, so a merge that rebuilt the list would show up on the next
        // call.
        assertEquals("f-1", info.getLists().get(0).nextPlayList());
        PlayList folder = info.getPlayList("f-1");

        // An identical plan must report no change and a renamed list must report one. After the
        // rename the rotation still goes on to f-2, and the folder object stays the same instance.
        assertFalse(info.merge(parse(plan.formatted("Genel", "\"f-1\",\"f-2\",\"f-3\""))));
        assertTrue(info.merge(parse(plan.formatted("Genel Yay\u0131n", "\"f-1\",\"f-2\",\"f-3\""))));
        assertEquals("f-2", info.getLists().get(0).nextPlayList());
        assertSame(folder, info.getPlayList("f-1"));

        // A new folder order must restart the rotation from its new first entry, f-3, instead of
        // keeping the old position.
        info.merge(parse(plan.formatted("Genel Yay\u0131n", "\"f-3\",\"f-1\",\"f-2\"")));
        assertEquals("f-3", info.getLists().get(0).nextPlayList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void orphanIsRemovedOnlyAfterTheGracePeriodAndNeverByAnEmptyPlan() throws Exception {
        Fixture.start();
        Path dir = Files.createDirectories(Paths.get(Helper.playListDir(), FOLDER));
        // x.wav is named in the plan, old.wav is not, and n.wav sits in a notes folder the plan
        // doesn't list.
        Path kept = Files.write(dir.resolve("x.wav"), new byte[]{1});
        Path orphan = Files.write(dir.resolve("old.wav"), new byte[]{1});
        Path other = Files.write(Files.createDirectories(Paths.get(Helper.playListDir(), "notes")).resolve("n.wav"), new byte[]{1});
        PlayInfo info = parse("""
                {"musicPlayer":{"folders":[{"folder_uuid":"%s","folder_contents":[{"file_uuid":"x","file_extension":"wav","file_location":"u"}]}]}}
                """.formatted(FOLDER));

        // The first pass only records old.wav as an orphan, so the file stays.
        ContentCleaner.garbageCollect(info);
        assertTrue(Files.exists(orphan));

        // Through reflection, every recorded orphan time is moved six hours back (6 × 3,600,000
        // ms), which the test treats as past the grace period.
        Field since = ContentCleaner.class.getDeclaredField("orphanSince");
        since.setAccessible(true);
        ((Map<String, Long>) since.get(null)).replaceAll((path, time) -> time - 6 * 3_600_000L);
        // An empty plan names no folders, and it must delete nothing even after the grace period.
        ContentCleaner.garbageCollect(parse("{\"musicPlayer\":{}}"));
        assertTrue(Files.exists(orphan));

        // With the real plan back, the orphan goes, while the listed file and the file in the
        // unlisted notes folder both stay.
        ContentCleaner.garbageCollect(info);
        assertFalse(Files.exists(orphan));
        assertTrue(Files.exists(kept));
        assertTrue(Files.exists(other));
    }
}
