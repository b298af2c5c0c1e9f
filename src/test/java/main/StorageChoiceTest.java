/*
 * Tests the storage choice window through the launcher, and Helper's playlist folder setting
 * directly. The first test saves an active login and an empty plan, then builds a launcher on the
 * FX thread. It waits for the window that holds the default-folder label and clicks that label,
 * then expects a get_contents request, the window closed, and the folder kept under the temporary
 * home. The second test gives Helper.setPlayListDir a plain file, which is refused, and then a
 * directory, which is kept and written under the home's data folder.
 */
package main;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import link.dijitalsanat.launcher;

import org.junit.jupiter.api.Test;

import testsupport.Fixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The storage choice window and the playlist folder setting behind it. */
class StorageChoiceTest {
    @Test
    void choosingTheDefaultFolderKeepsItAndStartsPreparing() throws Exception {
        Fixture.start();
        Fixture.fx();
        Fixture.saveLogin(true);
        Fixture.plan("{}");

        Fixture.onFx(() -> new launcher());
        Window window = Fixture.awaitFx("the storage choice window", () -> Fixture.showing("Varsay\u0131lan Dizin"));
        Fixture.onFx(() -> {
            // The click is fired straight at the label node, so handlers on that label and its
            // parents see it; the arguments make it a primary-button press with a click count of
            // 1.
            Event.fireEvent(Fixture.labeled(window.getScene().getRoot(), "Varsay\u0131lan Dizin"), new MouseEvent(MouseEvent.MOUSE_CLICKED,
                    0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });

        // The get_contents request shows that preparing has begun, so the window and folder checks
        // run only after it.
        Fixture.await("the plan refresh", () -> !Fixture.calls("/v1/get_contents").isEmpty());
        assertFalse(Fixture.onFx(window::isShowing));
        assertTrue(Helper.customPlayListDir());
        assertEquals(Fixture.home.resolve(".hydwmusicplayer/folders").toString(), Helper.playListDir());
    }

    @Test
    void aFolderThatCannotBeWrittenIsRefusedAndAWritableOneKept() throws Exception {
        Fixture.start();
        Path notAFolder = Files.createFile(Fixture.home.resolve("disk"));
        assertFalse(Helper.setPlayListDir(notAFolder.toString()));
        assertFalse(Helper.customPlayListDir());
        assertEquals(Fixture.home.resolve(".hydwmusicplayer/folders").toString(), Helper.playListDir());

        Path usb = Files.createDirectories(Fixture.home.resolve("usb"));
        assertTrue(Helper.setPlayListDir(usb.toString()));
        assertTrue(Helper.customPlayListDir());
        assertEquals(usb.resolve(".hydwmusicplayer/folders").toString(), Helper.playListDir());
        assertNotNull(Files.readString(Fixture.home.resolve(".dijitalsanat/data/playlistdir")));
    }
}
