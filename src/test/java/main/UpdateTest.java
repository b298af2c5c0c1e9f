/*
 * Runs the Update window with the running version set to 1.2.0 and with 1.1.0.jar and 1.2.0.jar in
 * the app folder. check_launcher reports 1.1.10. The first idle_device request shows that the
 * registration step has been reached. The test then checks that the update window closed, that
 * only the current jar is left, and that the reported jar was never fetched.
 */
package main;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The update window removes other jars and, with no newer version, goes on to the launcher. */
class UpdateTest {
    @Test
    void withoutNewerVersionTheWindowClosesAndTheLauncherGoesOn() throws Exception {
        Fixture.start();
        Fixture.fx();
        // 1.1.10 is older than 1.2.0 both part by part (1 = 1, then 1 < 2) and as plain strings,
        // so the last assertion expects no download.
        System.setProperty("dijitalsanat.version", "1.2.0");
        Path app = Files.createDirectories(Fixture.home.resolve(".dijitalsanat/app"));
        Files.createFile(app.resolve("1.1.0.jar"));
        Files.createFile(app.resolve("1.2.0.jar"));
        Helper.setPlayListDir(Fixture.home.toString());
        Fixture.routes.put("/v1/check_launcher", (ex, body) -> Fixture.reply(ex, 200,
                "{\"javaLauncher\":{\"version\":\"1.1.10\",\"jarFile\":\"http://player.example/1.1.10.jar\"}}"));
        Fixture.routes.put("/v1/idle_device", (ex, body) -> Fixture.reply(ex, 200, "{\"response\":\"success\",\"idleKey\":\"K-1\"}"));

        Stage stage = Fixture.onFx(() -> {
            Stage s = new Stage();
            new Update().start(s);
            return s;
        });

        Fixture.await("the registration window", () -> !Fixture.calls("/v1/idle_device").isEmpty());
        assertFalse(Fixture.onFx(stage::isShowing));
        assertFalse(Files.exists(app.resolve("1.1.0.jar")));
        assertTrue(Files.exists(app.resolve("1.2.0.jar")));
        assertTrue(Fixture.calls("/1.1.10.jar").isEmpty());
    }
}
