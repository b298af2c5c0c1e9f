/*
 * Runs the launcher's startup sequence from its constructor. It loads bundled settings, claims a
 * fixed local port so that a second copy exits, and publishes version and network details as
 * system properties. It then prepares folders under the user's home, copies the running jar and
 * its icon there, creates Windows shortcuts, and finally starts the tray, the connection checks
 * and log delivery. The static prop and socket fields are filled during this sequence and stay
 * readable by other code. Separate static helpers check whether the desktop player is installed
 * and recently active, read a cached mixer volume, and launch or download that player.
 */
package helpers;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

import link.dijitalsanat.launcher;

import main.Helper;
import main.Tray;

import net.jimmc.jshortcut.JShellLink;

public class StartingProgram {

    /**
     * Kept open for the whole process; while it is bound, another instance's attempt to bind port
     * 20801 fails and that instance exits.
     */
    public static ServerSocket socket;
    /**
     * Filled from the /app.config classpath resource. If the resource is missing or unreadable,
     * the exception is only printed and prop stays empty.
     */
    public static Properties prop;

    /**
     * Order matters here. prop must be loaded before setProgramProperties reads app.version. The
     * single-instance check comes before any file work, so a second copy exits early.
     * FileRequirements creates ~/.dijitalsanat before MoveLauncherJarAndIcon writes launcher.jar
     * and icon.ico, and both files exist before CreateShortcuts points shortcuts at them.
     */
    public StartingProgram() {

        setProperties();
        SocketControl();
        setProgramProperties();

        FileRequirements();
        SystemHostname();
        LocalIpAddress();
        MoveLauncherJarAndIcon();
        CreateShortcuts();

        Tray.initTray();
        TestConnections();

        Logging.deployToProvider();
    }

    /**
     * Returns true only on Windows, only when the player's install folder exists, and only when an
     * activity file was modified recently. active.json counts if it is at most 30 seconds old;
     * sessiondata.json is used only when active.json is absent, with a 300-second limit. For
     * example, an active.json touched 45 seconds ago gives false even if sessiondata.json is
     * fresh. Any I/O error also gives false.
     */
    public static boolean checkv3isInstalled() {

        if(!System.getProperty("os.name").contains("Windows")){
            return false;
        }

        try {

            if (!Files.isDirectory(Paths.get(System.getProperty("user.home") + "/AppData/Local/Programs/hydw-music-player/"))) {
                return false;
            }

            String sessionDataFile = System.getProperty("user.home") + "/.hydwmusicplayer/data/sessiondata.json";
            String activeFile = System.getProperty("user.home") + "/.hydwmusicplayer/data/active.json";

            if (!Files.exists(Paths.get(sessionDataFile)) && !Files.exists(Paths.get(activeFile))) {
                return false;
            }

            if (Files.exists(Paths.get(activeFile))) {
                Path file = Paths.get(activeFile);
                BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                Instant now = Instant.now();
                Instant fileTime = attr.lastModifiedTime().toInstant();
                Duration res = Duration.between(fileTime, now);
                // getSeconds drops the fraction, so an age of 30.9 seconds counts as 30 and still
                // returns true.
                if (res.getSeconds() > 30) {
                    return false;
                } else {
                    return true;
                }
            } else if (Files.exists(Paths.get(sessionDataFile))) {
                Path file = Paths.get(sessionDataFile);
                BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                Instant now = Instant.now();
                Instant fileTime = attr.lastModifiedTime().toInstant();
                Duration res = Duration.between(fileTime, now);
                if (res.getSeconds() > 300) {
                    return false;
                } else {
                    return true;
                }
            }

            return false;
        } catch (Exception ignored){ return false; }
    }

    /**
     * Holds the last scan result; -1 means no target line offered a volume or mute control.
     * Because lastVolumeScanTime starts at 0, the first call always scans.
     */
    private static float cachedVolume = -1f;
    private static long lastVolumeScanTime = 0;
    private static final long VOLUME_CACHE_MS = 30000; // 30 saniye

    /**
     * Opens every target line of every mixer in turn. Each line with a VOLUME control overwrites
     * the result, and a muted line forces 0, so the last line visited decides the value. Lines
     * that cannot be opened are skipped after their stack trace is printed.
     */
    public static float getTargetPortVolume() {
        long now = System.currentTimeMillis();
        // For example, after a scan at t=0, a call at t=10 s returns the cached value and a call
        // at t=31 s rescans.
        if (now - lastVolumeScanTime < VOLUME_CACHE_MS) return cachedVolume;

        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        float volume = -1;

        for (Mixer.Info mixerInfo : mixers) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);

            Line.Info[] lineinfos = mixer.getTargetLineInfo();
            for (Line.Info lineinfo : lineinfos) {
                try {
                    Line line = mixer.getLine(lineinfo);
                    line.open();

                    if (line.isControlSupported(FloatControl.Type.VOLUME)) {
                        FloatControl control = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
                        volume = control.getValue();
                    }

                    if (line.isControlSupported(BooleanControl.Type.MUTE)) {
                        BooleanControl muteControl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
                        if (muteControl.getValue()) volume = 0f;
                    }

                    line.close();
                } catch (LineUnavailableException e) {
                    e.printStackTrace();
                }
            }
        }

        cachedVolume = volume;
        lastVolumeScanTime = now;
        return cachedVolume;
    }

    /**
     * On Windows, opens the installed player executable with the desktop's default handler. If the
     * executable is not at the expected install path, it falls back to downloadElectron. Errors
     * are logged, not thrown.
     */
    public static void runElectron() {
        if(!System.getProperty("os.name").contains("Windows")){
            return;
        }

        try {

            Logging.recordLog("runElectron()");

            String fileLocation = System.getProperty("user.home") + "/AppData/Local/Programs/hydw-music-player/HYDW Music Player.exe";
            if(Files.exists(Paths.get(fileLocation))){
                Logging.recordLog("Electron already installed! Running...");
                Desktop.getDesktop().open(new File(fileLocation));
            } else {
                Logging.recordLog("Electron not installed yet! Running downloadElectron()...");
                downloadElectron();
            }
        } catch (Exception e){
            Logging.recordLog(e);
        }
    }

    /**
     * Removes any earlier installer and partial download. It then streams the installer into a
     * ".downloading" file and renames it to the final name only after the copy loop ends, so an
     * interrupted transfer never sits under the final name. Failures are printed and may leave the
     * partial file behind for the next call to delete.
     */
    public static void downloadElectron() {
        if(!System.getProperty("os.name").contains("Windows")){
            return;
        }

        String v3URL = "https://updates.vendor.example/electron/update/latest.exe";
        String target = System.getProperty("user.home") + "/.dijitalsanat/hydigitalworkshop-musicplayer-v3-lastest.exe";
        File file = new File(target);
        File fileDown = new File(file.getPath() + ".downloading");

        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (fileDown.exists()) {
            try {
                fileDown.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            fileDown.createNewFile();
        } catch (Exception _ignored) {
        }

        try {
            URLConnection conn = new URL(v3URL).openConnection();
            try (InputStream is = conn.getInputStream(); OutputStream outstream = new FileOutputStream(fileDown)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    outstream.write(buffer, 0, len);
                }
            }
            // renameTo's boolean result is not checked; the open call below always uses the final
            // path.
            fileDown.renameTo(file);

            Desktop.getDesktop().open(new File(System.getProperty("user.home") + "/.dijitalsanat/hydigitalworkshop-musicplayer-v3-lastest.exe"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All connection checking happens inside the Api constructor; the created instance is not
     * kept.
     */
    private void TestConnections() {
        new Api();
    }

    private void setProperties() {
        prop = new Properties();

        try (InputStream is = getClass().getResourceAsStream("/app.config")) {
            prop.load(is);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * apple.awt.UIElement set to true keeps the app out of the macOS Dock. The currentList
     * property is seeded with the version string, so it must be set after dijitalsanat.version.
     */
    private void setProgramProperties(){
        System.setProperty("apple.awt.UIElement", "true");
        System.setProperty("dijitalsanat.version", prop.getProperty("app.version"));
        System.setProperty("dijitalsanat.currentPlaying", "Starting");
        System.setProperty("dijitalsanat.currentList", System.getProperty("dijitalsanat.version"));
        System.setProperty("dijitalsanat.currentPlayList", "Launcher");
        System.out.println("----------------------------------\n" +
                            "|\tDijital Sanatlar Java Launcher\n" +
                            "|\tSample Author <author@vendor.example>\n" +
                            "|\t" + System.getProperty("dijitalsanat.version") + "\n" +
                            "----------------------------------");
        Logging.recordLog("Starting Dijital Sanatlar Java Launcher " + System.getProperty("dijitalsanat.version"));
    }

    /**
     * Pauses 2.5 seconds, then binds port 20801. Any failure, including the port already being
     * held by a running copy, prints a message and ends the process with status 0.
     */
    private void SocketControl() {
        try {
            Thread.sleep(2500);
            socket = new ServerSocket(20801);
        } catch (Exception e) {
            System.err.println("Already running!");
            System.exit(0);
        }
    }

    /**
     * The property stays unset when the hostname lookup fails.
     */
    private void SystemHostname(){
        try {
            System.setProperty("system.hostname", InetAddress.getLocalHost().getHostName());
        } catch (Exception ignored){}
    }

    private void LocalIpAddress(){
        // Connecting a UDP socket sends nothing; it only picks the interface that routes to the probe
        // address, which the setting dijitalsanat.ipProbeHost can point elsewhere (tests: this machine).
        try(final DatagramSocket socket = new DatagramSocket()){
            socket.connect(InetAddress.getByName(System.getProperty("dijitalsanat.ipProbeHost", "8.8.8.8")), 10002);
            // This is the address the operating system picked for the route to the probe host. On
            // failure dijitalsanat.localIpAddress stays unset and only a log line is written.
            String ip = socket.getLocalAddress().getHostAddress();
            System.setProperty("dijitalsanat.localIpAddress", ip);
            Logging.recordLog("Local IP Address: " + ip);
        } catch (Exception e) {
            Logging.recordLog("Can not find the local ip address!");
        }
    }

    /**
     * The mkdirs calls do nothing when the folders already exist. Three legacy folders under
     * ~/.dijitalsanat are then removed, followed by a one-time cleanup driven by the
     * data/contentlocation marker. Finally the playlist folder falls back to the home directory
     * unless a custom one is configured.
     */
    private void FileRequirements() {
        // Create directories.
        new File(System.getProperty("user.home"), ".dijitalsanat").mkdirs();
        new File(System.getProperty("user.home") + "/.dijitalsanat", "app").mkdirs();
        new File(System.getProperty("user.home") + "/.dijitalsanat", "data").mkdirs();
        new File(System.getProperty("user.home") + "/.hydwmusicplayer").mkdirs();
        new File(System.getProperty("user.home") + "/.hydwmusicplayer", "folders").mkdirs();

        // Delete old playlists directory, if exist.
        File oldPlaylistFile = new File(System.getProperty("user.home") + "/.dijitalsanat", "playlists");
        File oldFoldersFile = new File(System.getProperty("user.home") + "/.dijitalsanat", "folders");
        File oldContentsFile = new File(System.getProperty("user.home") + "/.dijitalsanat", "contents");

        if (oldPlaylistFile.exists()) {
            Helper.deletePlaylistFolders(oldPlaylistFile.getPath());
        }

        if (oldFoldersFile.exists()) {
            Helper.deletePlaylistFolders(oldFoldersFile.getPath());
        }

        if (oldContentsFile.exists()) {
            Helper.deletePlaylistFolders(oldContentsFile.getPath());
        }

        // Delete old content folder, if exist.
        try {
            // The marker file holds one serialized String naming an old content folder. A missing
            // marker or a wrong object type throws into the ignored catch, so an absent marker
            // simply skips this step.
            String location;
            // Closed before the file is deleted below.
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(System.getProperty("user.home") + "/.dijitalsanat/data/contentlocation"))) {
                location = (String) ois.readObject();
            }
            File dir = new File(location);
            // canWrite is false for a folder that does not exist; creating it first lets a missing
            // folder still pass the check so the marker gets removed.
            dir.mkdir();
            if (dir.canWrite()) {
                Helper.deletePlaylistFolders(dir.getPath());
                // The marker is deleted only after the folder cleanup, so an unwritable folder
                // leaves it in place and the cleanup is retried at the next start.
                new File(System.getProperty("user.home") + "/.dijitalsanat/data/contentlocation").delete();
            }
        } catch (Exception ignored) {}

        // Set playlist location
        if(!Helper.customPlayListDir()) {
            Helper.setPlayListDir(System.getProperty("user.home"));
        }
    }

    /**
     * Copies the running jar to ~/.dijitalsanat/launcher.jar only when it runs from a jar and the
     * two files differ, comparing both byte for byte in memory. The bundled icon is rewritten
     * every time. Each copy has its own try block, so a jar failure does not stop the icon copy.
     */
    private static void MoveLauncherJarAndIcon() {
        // Copy jar file into the user's home dir.
        try {

            // The code-source URL path is percent-encoded; decoding turns, for example, "%20" back
            // into a space before building the File.
            File jarFile = new File(
                    URLDecoder.decode(launcher.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8"));

            // When running from class folders, the path contains no ".jar" and nothing is copied.
            if(jarFile.getPath().contains(".jar")) {

                File targetJar = new File(System.getProperty("user.home") + "/.dijitalsanat/launcher.jar");
                // An empty target lets the readAllBytes below succeed on first run; the empty
                // array then differs from the jar, so the copy happens.
                if (!targetJar.exists()) {
                    targetJar.createNewFile();
                }

                byte[] jarBytes = Files.readAllBytes(jarFile.toPath());
                byte[] targetBytes = Files.readAllBytes(targetJar.toPath());

                if (!Arrays.equals(jarBytes, targetBytes)){
                    try (InputStream in = new BufferedInputStream(new FileInputStream(jarFile)); OutputStream out = new BufferedOutputStream(new FileOutputStream(targetJar))) {

                        byte[] buffer = new byte[1024];
                        int lengthRead;
                        while ((lengthRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, lengthRead);
                            out.flush();
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logging.recordLog("Can not create launcher.jar in application directory");
            Logging.recordLog(e);
        }

        // Copy icon file into the user's home dir.
        try (InputStream in = new BufferedInputStream(launcher.class.getResourceAsStream("/hydw/hydw-icon-square-white-red-256.ico"));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(System.getProperty("user.home") + "/.dijitalsanat/icon.ico")))) {

            byte[] buffer = new byte[1024];
            int lengthRead;
            while ((lengthRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, lengthRead);
                out.flush();
            }
        } catch (Exception e) {
            Logging.recordLog("Can not create icon.ico in application directory");
            Logging.recordLog(e);
        }
    }

    /**
     * Runs only when the OS name contains "Windows" and not "Windows Server". It removes a jar
     * once placed directly in the Startup folder. Then, only if launcher.jar exists, it writes a
     * Startup shortcut and a Desktop shortcut pointing at it with the copied icon. Each shortcut
     * is attempted independently and its failure is only logged.
     */
    private static void CreateShortcuts() {
        if (System.getProperty("os.name").contains("Windows") && !System.getProperty("os.name").contains("Windows Server")) {
            // Delete old startup shortcut.
            try {
                File fileDelete = new File(System.getProperty("user.home") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup/DijitalSanatlarLauncher.jar");
                if (fileDelete.exists()) {
                    fileDelete.delete();
                }
            } catch (Exception ignored) {
            }

            File launcherFile = new File(System.getProperty("user.home") + "/.dijitalsanat/launcher.jar");
            if (launcherFile.exists()) {
                // Create a startup shortcut
                try {
                    JShellLink link = new JShellLink();
                    link.setFolder(JShellLink.getDirectory("") + System.getProperty("user.home") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup");
                    link.setName("DijitalSanatlarLauncher");
                    link.setPath(launcherFile.getPath());
                    link.setIconLocation(System.getProperty("user.home") + "/.dijitalsanat/icon.ico");
                    link.save();
                } catch (Exception e) {
                    Logging.recordLog("Can not create 'Startup Shortcut'");
                    Logging.recordLog(e);
                }

                // Create a desktop shortcut
                try {
                    JShellLink link = new JShellLink();
                    link.setFolder(JShellLink.getDirectory("desktop"));
                    link.setName("DijitalSanatlarLauncher");
                    link.setPath(launcherFile.getPath());
                    link.setIconLocation(System.getProperty("user.home") + "/.dijitalsanat/icon.ico");
                    link.save();
                } catch (Exception e) {
                    Logging.recordLog("Can not create 'Desktop Shortcut'");
                    Logging.recordLog(e);
                }
            }
        }
    }

}
