/*
 * Runs the StartingProgram constructor once in a fresh home and checks its effects on disk, on
 * system properties and on the fixture server. Routes for the connection test and the log upload
 * are registered beforehand, and the IP probe host is pointed at the loopback address, so start-up
 * needs no outside network.
 */
package helpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import main.Helper;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start-up prepares the folders, the version and the playlist folder, then tests and reports. */
class StartupTest {
    @Test
    void startUpPreparesFoldersVersionAndPlaylistFolder() throws Exception {
        Fixture.start();
        Path home = Fixture.home;
        // A leftover playlists folder is planted to check that start-up removes it.
        Files.createDirectories(home.resolve(".dijitalsanat/playlists/old"));
        System.setProperty("dijitalsanat.ipProbeHost", "127.0.0.1");
        Fixture.routes.put("/v2/connection_test", (ex, body) -> Fixture.reply(ex, 200, "OK"));
        Fixture.routes.put("/v1/deploying_logs", (ex, body) -> Fixture.reply(ex, 200, "{\"response\":\"success\"}"));

        new StartingProgram();

        Properties config = new Properties();
        config.load(StartingProgram.class.getResourceAsStream("/app.config"));
        // The expected version comes from app.config on the classpath, not from a fixed string.
        assertEquals(config.getProperty("app.version"), System.getProperty("dijitalsanat.version"));
        for (String dir : new String[]{".dijitalsanat/app", ".dijitalsanat/data", ".hydwmusicplayer/folders"})
            assertTrue(Files.isDirectory(home.resolve(dir)), dir);
        assertFalse(Files.exists(home.resolve(".dijitalsanat/playlists")));
        assertTrue(Files.exists(home.resolve(".dijitalsanat/icon.ico")));
        // The home folder must end up saved as the playlist location, so customPlayListDir is true
        // and playListDir resolves under home.
        assertTrue(Helper.customPlayListDir());
        assertEquals(home.resolve(".hydwmusicplayer/folders").toString(), Helper.playListDir());
        assertTrue(Api.isApiStatus());
        // The uploaded logText field is Base64 of UTF-8 text and must hold the start-up line with
        // the same version.
        String logText = Fixture.form(Fixture.calls("/v1/deploying_logs").get(0).body()).get("logText");
        String logs = new String(Base64.getDecoder().decode(logText), StandardCharsets.UTF_8);
        assertTrue(logs.contains("Starting Dijital Sanatlar Java Launcher " + config.getProperty("app.version")), logs);
    }
}
