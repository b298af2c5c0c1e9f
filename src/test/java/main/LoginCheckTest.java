/*
 * Checks Login.checkLogin against a fixture server that refuses the licence detail call in every
 * case. Each test gets a fresh home, so saved sessions and files don't carry over between tests.
 */
package main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login check against a licence server that refuses, as every test server does. */
class LoginCheckTest {
    @BeforeEach
    void newHome() throws Exception {
        Fixture.start();
    }

    @Test
    void withoutSavedSessionTheDeviceIsNotLoggedIn() {
        assertFalse(Login.checkLogin());
    }

    @Test
    void inactiveDeviceLosesItsContentAndSession() throws Exception {
        // The session saved here belongs to an inactive device, and the check must then delete the
        // downloaded song and both stored session files.
        Fixture.saveLogin(false);
        Path song = Files.createDirectories(Paths.get(Helper.playListDir(), "a0000000-0000-0000-0000-000000000001")).resolve("s.wav");
        Files.write(song, new byte[]{1});

        assertFalse(Login.checkLogin());
        assertFalse(Files.exists(song));
        assertFalse(Files.exists(Fixture.home.resolve(".dijitalsanat/data/info")));
        assertFalse(Files.exists(Fixture.home.resolve(".hydwmusicplayer/data/session.json")));
    }

    @Test
    void refusedDetailCallFallsBackToTheSavedSession() throws Exception {
        Fixture.saveLogin(true);
        assertTrue(Login.checkLogin());
        assertTrue(Files.readString(Fixture.home.resolve(".hydwmusicplayer/data/session.json")).contains("test-session"));
        // The detail call must still be attempted before the saved session is accepted.
        assertFalse(Fixture.calls("/v1/get_detail").isEmpty());
    }
}
