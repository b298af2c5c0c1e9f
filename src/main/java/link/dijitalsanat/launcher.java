/*
 * Entry point for the player. main constructs StartingProgram and launches the Update JavaFX
 * application. The constructor opens directory selection when Helper reports no custom playlist
 * directory; otherwise it prepares Helper and opens Main or Login depending on the stored login.
 */
package link.dijitalsanat;

import helpers.StartingProgram;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import main.Helper;
import main.Login;
import main.Main;
import main.PlayListDirSelect;
import main.Update;

public class launcher {
    public static String protocol = "https";

    public static void main(String[] args) {
        new StartingProgram();
        Application.launch(Update.class);
    }

    public launcher() {
        if (!Helper.customPlayListDir()) {
            Platform.runLater(() -> new PlayListDirSelect().start(new Stage()));
            return;
        }
        Helper.startPreparing();
        if (Login.checkLogin()) Platform.runLater(() -> new Main().start(new Stage()));
        else Platform.runLater(() -> new Login().start(new Stage()));
    }
}
