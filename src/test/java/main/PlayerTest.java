/*
 * Drives the player window through JavaFX with a saved session, a fixture server and a plan of two
 * folders. @Order fixes the test order, because each test relies on the window state the previous
 * one left. Listeners on the two status labels record every text shown, so the tests wait for a
 * title or detail to have appeared at some point, not for what is on screen right now. Keys and
 * buttons are fired on the FX thread through Fixture.onFx.
 */
package main;

import helpers.TextToSpeech;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player window behind the licence check, started directly with a saved session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerTest {
    static final String POP = "a0000000-0000-0000-0000-000000000001";
    static final String ANONS = "a0000000-0000-0000-0000-000000000002";
    /**
     * The lists are copy-on-write because the listeners add from the FX thread while the test
     * thread reads.
     */
    static final List<String> titles = new CopyOnWriteArrayList<>();
    static final List<String> details = new CopyOnWriteArrayList<>();
    static Stage stage;

    @BeforeAll
    static void openPlayer() throws Exception {
        Fixture.start();
        Fixture.fx();
        Fixture.saveLogin(true);
        // The plan holds a playable song and a non-audio file whose own MD5 is correct, so it
        // still downloads. The second folder holds two quick start files.
        byte[] song = Fixture.wav(1.0), opening = Fixture.wav(0.5), unreadable = "ses değil".getBytes(StandardCharsets.UTF_8);
        String waiting = Fixture.file("qs-2", "Kampanya Anonsu", opening, Fixture.md5(opening));
        // With the qs-2 route removed, that file can never download, so key 2 must show the
        // waiting message.
        Fixture.routes.remove("/qs-2.wav");
        Fixture.plan("""
                {"playlists":[{"playlist_uuid":"l-1","playlist_name":"Genel","playlist_status":true,
                  "playlist_contents_orders":["%s"]}],
                 "folders":[{"folder_uuid":"%s","folder_name":"Pop","folder_contents":[%s,%s]},
                  {"folder_uuid":"%s","folder_name":"Anonslar","folder_contents":[%s,%s]}],
                 "quickStart":{"folder_uuid":"%s","hash":"h1","keys":[{"key":1,"description":"Açılış","file_uuid":"qs-1"},
                  {"key":2,"description":"Kampanya","file_uuid":"qs-2"}]}}
                """.formatted(POP, POP, Fixture.file("song-1", "Şarkı Bir", song, Fixture.md5(song)),
                Fixture.file("bad-1", "Bozuk Dosya", unreadable, Fixture.md5(unreadable)), ANONS,
                Fixture.file("qs-1", "Açılış Anonsu", opening, Fixture.md5(opening)), waiting, ANONS));
        // Main is created and started on the FX thread, and the listeners are attached before
        // start so the earliest statuses are caught too.
        stage = Fixture.onFx(() -> {
            Main main = new Main();
            main.status.textProperty().addListener((o, old, text) -> titles.add(text));
            main.status2.textProperty().addListener((o, old, text) -> details.add(text));
            Stage s = new Stage();
            main.start(s);
            return s;
        });
    }

    static void type(String key) throws Exception {
        Fixture.onFx(() -> {
            // A KEY_TYPED event carries the key in its character field and is fired at the scene
            // root as typed input.
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_TYPED, key, "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
    }

    static void press(String text) throws Exception {
        Fixture.onFx(() -> {
            ((Button) Fixture.labeled(stage.getScene().getRoot(), text)).fire();
            return null;
        });
    }

    @Test
    @Order(1)
    void playsTheActiveListOnceThePlanArrives() throws Exception {
        // With no plan loaded the window first shows the code 101 error, and the refresh is
        // started only after that.
        Fixture.await("the error status without a plan", () -> titles.contains("Hata (Kod:101)"));
        Helper.startPreparing();
        Fixture.await("the song title", () -> titles.contains("Şarkı Bir"));
        assertTrue(details.contains("Pop"));
        assertNotNull(Fixture.onFx(() -> Fixture.labeled(stage.getScene().getRoot(), "Kadıköy Mağazası")));
    }

    @Test
    @Order(2)
    void aFileThatCanNotBeOpenedAfterASongDoesNotStopTheList() throws Exception {
        // Before any manual play, which would start the list again after it ends.
        Fixture.await("a song after the file that can't be opened", () -> {
            // Works on one snapshot of the titles: the song must appear, then the bad file after
            // it, then the song again after that.
            List<String> seen = List.copyOf(titles);
            int song = seen.indexOf("Şarkı Bir");
            // bad is an index within the sublist that starts at the song, so bad > 0 puts the bad
            // file strictly after the song. A missing song gives -1 and fails the check.
            int bad = song < 0 ? -1 : seen.subList(song, seen.size()).indexOf("Bozuk Dosya");
            return bad > 0 && seen.subList(song + bad, seen.size()).contains("Şarkı Bir");
        });
    }

    @Test
    @Order(3)
    void quickStartKeysPlayTheirFileOrAskToWait() throws Exception {
        // Waits until qs-1 is on disk, because the key 1 check below needs its file.
        Fixture.await("the quick start file", () -> Files.exists(Paths.get(Helper.playListDir(), ANONS, "qs-1.wav")));
        type("q");
        Fixture.awaitFx("the key descriptions", () -> Fixture.labeled(stage.getScene().getRoot(), "Açılış"));
        Parent root = stage.getScene().getRoot();
        // Exactly one quick start file can never download, and some button must show as disabled.
        assertTrue(Fixture.onFx(() -> Fixture.find(root, n -> n instanceof Button b && b.isDisabled()) != null));
        type("1");
        Fixture.await("the quick start title", () -> titles.contains("Quick Start - #1 - Açılış"));
        type("2");
        Fixture.await("the waiting message", () -> details.contains("Quick Start #2 henüz indirilmedi, lütfen bekleyiniz."));
        // Types q again, the key that opened the descriptions.
        type("q");
    }

    @Test
    @Order(4)
    void textToSpeechVoicesTheTextOrSaysItIsOff() throws Exception {
        byte[] voice = Fixture.wav(0.5);
        Fixture.routes.put("/v3/text-to-speech", (ex, body) -> {
            ex.getResponseHeaders().set("X-Job-Id", "job7");
            Fixture.reply(ex, 200, voice);
        });
        // A text made only of spaces must not start an announcement.
        speak("   ");
        // Runs on the FX thread, so the check comes after any work already queued there by the
        // blank attempt.
        assertFalse(Fixture.onFx(() -> details.contains("Anons hazırlanıyor...")));
        speak("Hoş geldiniz");
        Fixture.await("the announcement title", () -> titles.contains("TextToSpeech - job7"));
        // The X-Job-Id header names both the title and the saved file TextToSpeech-job7.wav in the
        // TextToSpeech.DIR folder.
        assertTrue(Files.exists(Paths.get(Helper.playListDir(), TextToSpeech.DIR, "TextToSpeech-job7.wav")));
        List<Fixture.Call> calls = Fixture.calls("/v3/text-to-speech");
        // There must be exactly one request, since the blank text may send none, and its body is
        // JSON holding the text as typed.
        assertEquals(1, calls.size());
        assertEquals("{\"text\":\"Hoş geldiniz\"}", calls.get(0).body());
        assertEquals("MusicPlayerSessionCode test-session", calls.get(0).auth());

        // A 406 answer must lead to the disabled message in the details label.
        Fixture.routes.put("/v3/text-to-speech", (ex, body) -> Fixture.reply(ex, 406, ""));
        speak("Kapanış");
        Fixture.await("the disabled message", () -> details.contains("Sesli duyuru bu cihaz için etkin değil."));
    }

    /**
     * Opens the text to speech panel, fills its text area and presses the button that sends the
     * text.
     */
    static void speak(String text) throws Exception {
        press("Metinden Sese (Text to Speech)");
        Fixture.onFx(() -> {
            ((TextArea) Fixture.find(stage.getScene().getRoot(), n -> n instanceof TextArea)).setText(text);
            return null;
        });
        press("Seslendir ve Yayına Ver");
    }
}
