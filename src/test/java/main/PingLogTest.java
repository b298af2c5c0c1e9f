/*
 * Checks the form that Helper.sendPing posts, and that Logging.deployToProvider keeps its buffer
 * until an upload succeeds. The ping fields come from system properties set here. The answer asks
 * for runElectron, so that branch of sendPing runs too.
 */
package main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import helpers.Logging;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The status ping and the log upload. */
class PingLogTest {
    @Test
    void pingReportsWhatPlaysWithTheSession() throws Exception {
        Fixture.start();
        Fixture.saveLogin(true);
        // The values include &, spaces and non-ASCII letters, which come back intact only if each
        // field is URL-encoded as UTF-8.
        Map<String, String> state = Map.of("version", "1.0.0", "currentPlaying", "Şarkı & Söz", "currentList", "Genel",
                "currentPlayList", "Pop", "mediaPlayerStatus", "PLAYING", "localIpAddress", "127.0.0.1");
        state.forEach((field, value) -> System.setProperty("dijitalsanat." + field, value));
        System.setProperty("system.hostname", "magaza-1");
        Fixture.routes.put("/v1/ping", (ex, body) -> Fixture.reply(ex, 200, "{\"response\":\"success\",\"runElectron\":true}"));

        new Helper().sendPing();

        Fixture.Call ping = Fixture.calls("/v1/ping").get(0);
        Map<String, String> sent = Fixture.form(ping.body());
        state.forEach((field, value) -> assertEquals(value, sent.get(field), field));
        assertEquals("magaza-1", sent.get("hostname"));
        // The volume is only checked to parse as a float, since it comes from
        // StartingProgram.getTargetPortVolume and not from this test.
        Float.parseFloat(sent.get("volume"));
        assertEquals("MusicPlayerSessionCode test-session", ping.auth());
    }

    @Test
    void logIsClearedOnlyOnceItIsSent() throws Exception {
        Fixture.start();
        // The log route answers 500 first and 200 later. It also records a new line while it
        // handles each upload, so lines added during an upload can be told apart from earlier
        // ones.
        AtomicInteger status = new AtomicInteger(500);
        Fixture.routes.put("/v1/deploying_logs", (ex, body) -> {
            Logging.recordLog("Y\u00fckleme s\u0131ras\u0131nda");
            Fixture.reply(ex, status.get(), "{\"response\":\"success\"}");
        });
        Logging.recordLog("Kay\u0131t +/= \u00fc\u00fc\u00fc? ~~~~");

        // Three uploads run in turn: one fails, one succeeds, and the third must carry only what
        // was recorded during the successful one.
        Logging.deployToProvider();
        status.set(200);
        Logging.deployToProvider();
        Logging.deployToProvider();

        // Each logText decodes from Base64 to a JSON array of lines, joined here for the substring
        // checks.
        String[] sent = Fixture.calls("/v1/deploying_logs").stream()
                .map(c -> JsonParser.parseString(new String(Base64.getDecoder().decode(Fixture.form(c.body()).get("logText")),
                        StandardCharsets.UTF_8)).getAsJsonArray().asList().stream().map(JsonElement::getAsString).collect(Collectors.joining("\n")))
                .toArray(String[]::new);
        assertTrue(sent[0].contains("Kay\u0131t +/= \u00fc\u00fc\u00fc? ~~~~"));
        assertTrue(sent[1].contains("Kay\u0131t +/= \u00fc\u00fc\u00fc? ~~~~"));
        assertFalse(sent[2].contains("Kay\u0131t"));
        assertTrue(sent[2].contains("Y\u00fckleme s\u0131ras\u0131nda"));
    }
}
