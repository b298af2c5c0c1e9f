package main;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

import helpers.Logging;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Tray icon of the program. Every window sets {@link #stage} when it opens; the tray action brings
 * that window back. Without a system tray nothing is added and the windows iconify instead.
 */
public class Tray {
    public static Stage stage;

    public static void initTray() {
        if (!SystemTray.isSupported()) return;
        try {
            TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(
                    Tray.class.getResource("/hydw/hydw-icon-square-white-red-256.png")), "Acme Music Player");
            trayIcon.setImageAutoSize(true);
            // Shows, de-iconifies and raises the current window on the FX thread.
            ActionListener show = e -> Platform.runLater(() -> {
                if (stage == null) return;
                stage.show();
                stage.setIconified(false);
                stage.toFront();
            });
            trayIcon.addActionListener(show);
            PopupMenu menu = new PopupMenu();
            MenuItem open = new MenuItem("G\u00f6ster");
            open.addActionListener(show);
            menu.add(open);
            trayIcon.setPopupMenu(menu);
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            Logging.recordLog(e);
        }
    }
}
