package main;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registration window shows idle keys; an attached licence is refused and a new key shown. */
class RegistrationTest {
    @Test
    void refusedLicenceClearsTheKeyAndANewOneIsShown() throws Exception {
        Fixture.start();
        Fixture.fx();
        AtomicInteger keys = new AtomicInteger();
        // The first key has a licence attached at once; the stand-in licence server refuses it.
        Fixture.routes.put("/v1/idle_device", (ex, body) -> {
            String key = body.equals("idle_key=null") ? "K-" + keys.incrementAndGet() : body.substring(9);
            Fixture.reply(ex, 200, "{\"response\":\"success\",\"idleKey\":\"" + key + "\""
                    + (key.equals("K-1") ? ",\"licenseKey\":\"LIC-9\"}" : "}"));
        });

        Stage stage = Fixture.onFx(() -> {
            Stage s = new Stage();
            new Login().start(s);
            return s;
        });

        Fixture.awaitFx("the second idle key", () -> Fixture.labeled(stage.getScene().getRoot(), "K-2"));
        assertEquals("license_number=LIC-9", Fixture.calls("/v1/register").get(0).body());
        assertEquals("idle_key=null", Fixture.calls("/v1/idle_device").get(1).body());
    }
}
