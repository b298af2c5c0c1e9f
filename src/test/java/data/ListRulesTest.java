/*
 * Builds List and PlayInfo objects straight from JSON and checks three things: whether a list
 * counts as active for its status, date window, daily time window and weekdays; which active list
 * a plan picks; and the order that folders and downloaded files come out in. Dates are built
 * relative to LocalDateTime.now(), so the cases hold on any day the tests run. The last test
 * writes real files under Helper.playListDir(), because the file cycle is expected to leave out
 * names that are absent on disk or not audio.
 */
package data;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import main.Helper;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which list is active, which one wins, and the order its folders and files play in. */
class ListRulesTest {
    /**
     * Wraps a JSON fragment in an object whose playlist_status is already true, so each case adds
     * only the fields it tests. The fragment must be empty or start with a comma; list("") gives
     * {"playlist_status":true}.
     */
    static List list(String fields) {
        return List.fromJson(JsonParser.parseString("{\"playlist_status\":true" + fields + "}").getAsJsonObject());
    }

    @Test
    void activeListFollowsStatusDatesTimesAndWeekdays() {
        // past and future lie a whole day on either side of now, far more than the test's own
        // running time, so the date cases can't flip while it runs.
        LocalDateTime now = LocalDateTime.now();
        String past = now.minusDays(1).toString(), future = now.plusDays(1).toString();
        String daily = ",\"playlist_type\":\"RECURRING\",\"recurring_type\":\"DAILY\"";
        String weekly = ",\"playlist_type\":\"RECURRING\",\"recurring_type\":\"WEEKLY\",\"recurring_weekly\":";
        // Calendar counts Sunday as 1, so subtracting one numbers the days 0 for Sunday through 6
        // for Saturday, the numbering the weekly cases expect. On a Tuesday this gives 2.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        assertFalse(List.fromJson(JsonParser.parseString("{\"playlist_status\":false}").getAsJsonObject()).isActive());
        assertTrue(list("").isActive());
        // A numeric status of 1 must also count as active, not only the boolean true.
        assertTrue(List.fromJson(JsonParser.parseString("{\"playlist_status\":1}").getAsJsonObject()).isActive());
        assertTrue(list(",\"playlist_start_datetime\":\"" + past + "\",\"playlist_end_datetime\":\"" + future + "\"").isActive());
        // A start in the future on its own makes the list inactive, and so does an end in the past
        // on its own.
        assertFalse(list(",\"playlist_start_datetime\":\"" + future + "\"").isActive());
        assertFalse(list(",\"playlist_end_datetime\":\"" + past + "\"").isActive());
        // The window runs from 00:00 to 23:59:59, so the end may carry seconds while the start has
        // only hours and minutes.
        assertTrue(list(daily + ",\"recurring_start_time\":\"00:00\",\"recurring_end_time\":\"23:59:59\"").isActive());
        // Chooses the half of the day that now is not in. Before noon the list starts at 12:00,
        // and after noon it ends at 11:59, so one open-ended bound always leaves the current time
        // outside.
        assertFalse(list(daily + (now.getHour() < 12 ? ",\"recurring_start_time\":\"12:00\""
                : ",\"recurring_end_time\":\"11:59\"")).isActive());
        assertTrue(list(weekly + "[" + today + "]").isActive());
        // (today + 1) % 7 is tomorrow's number, with Saturday's 7 wrapping back to 0, so the list
        // is set for a day that isn't today.
        assertFalse(list(weekly + "[" + (today + 1) % 7 + "]").isActive());
    }

    @Test
    void highestPriorityActiveListWinsAndTiesKeepTheEarlierOne() {
        String future = LocalDateTime.now().plusDays(1).toString();
        // Both %s receive the same future date. gelecek has the every-day weekly setting that
        // haftalik has but starts tomorrow, so it must lose whatever its settings. Of the four
        // remaining active lists, tarihli, the one with an end date, is expected to win.
        PlayInfo info = PlayInfo.fromContents(JsonParser.parseString("""
                {"musicPlayer":{"playlists":[
                 {"playlist_name":"genel","playlist_status":true},
                 {"playlist_name":"gunluk","playlist_status":true,"playlist_type":"RECURRING","recurring_type":"DAILY"},
                 {"playlist_name":"tarihli","playlist_status":true,"playlist_end_datetime":"%s"},
                 {"playlist_name":"haftalik","playlist_status":true,"playlist_type":"RECURRING","recurring_type":"WEEKLY",
                  "recurring_weekly":[0,1,2,3,4,5,6]},
                 {"playlist_name":"gelecek","playlist_status":true,"playlist_start_datetime":"%s","playlist_type":"RECURRING",
                  "recurring_type":"WEEKLY","recurring_weekly":[0,1,2,3,4,5,6]}]}}
                """.formatted(future, future)).getAsJsonObject());
        assertEquals("tarihli", info.getCurrentlyList().getName());
        // Once the plan is built and queried, the chosen list's name must also sit in the
        // dijitalsanat.currentList property, which Helper.sendPing reads back.
        assertEquals("tarihli", System.getProperty("dijitalsanat.currentList"));
    }

    @Test
    void foldersRotateAndEachDownloadedFilePlaysOncePerShuffledCycle() throws Exception {
        // Helper builds playListDir() from user.home or the saved setting on every call, so the
        // fixture must be in place before the path below is taken.
        Fixture.start();
        // The null entry in the order must be skipped, and the rotation wraps: f-1, f-2, then f-1
        // again.
        List rotation = list(",\"playlist_contents_orders\":[\"f-1\",null,\"f-2\"]");
        assertEquals("f-1", rotation.nextPlayList());
        assertEquals("f-2", rotation.nextPlayList());
        assertEquals("f-1", rotation.nextPlayList());

        Path dir = Files.createDirectories(Paths.get(Helper.playListDir(), "f-1"));
        PlayList folder = new PlayList("f-1");
        // Every name gets a one-byte file on disk, notes.txt included, so only its extension can
        // keep it out of the cycle. missing.wav is added to the folder but never written.
        for (String name : new String[]{"a.wav", "b.mp3", "c.WAV", "notes.txt"}) {
            Files.write(dir.resolve(name), new byte[]{1});
            folder.addContent(PlayContent.local("f-1", name, name));
        }
        folder.addContent(PlayContent.local("f-1", "missing.wav", "missing.wav"));
        Set<String> cycle = new HashSet<>();
        // There are three draws and three playable files, and the set must hold all three, so no
        // file may repeat within one shuffled cycle.
        for (int i = 0; i < 3; i++) cycle.add(folder.nextContent().getName());
        assertEquals(Set.of("a.wav", "b.mp3", "c.WAV"), cycle);
        // After a full cycle the pending queue is empty, yet the next call must still return a
        // file, so a new cycle starts instead of running dry.
        assertTrue(folder.playingList.isEmpty());
        assertNotNull(folder.nextContent());
    }
}
