package net.jimmc.jshortcut;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the Windows shell-link library, which no package registry here serves. It holds
 * only the members that StartingProgram.CreateShortcuts calls and writes a small text file in place
 * of a real .lnk shortcut. The program calls it on Windows only.
 */
public class JShellLink {
    private String folder;
    private String name;
    private String path;
    private String iconLocation;

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIconLocation(String iconLocation) {
        this.iconLocation = iconLocation;
    }

    /** Writes {@code <folder>/<name>.lnk} naming the target and the icon. */
    public void save() throws IOException {
        new File(folder).mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, name + ".lnk"))) {
            w.write("target=" + path + "\nicon=" + iconLocation + "\n");
        }
    }

    /** "desktop" gives the home folder's Desktop; any other name gives "". */
    public static String getDirectory(String name) {
        return "desktop".equals(name) ? System.getProperty("user.home") + File.separator + "Desktop" : "";
    }
}
