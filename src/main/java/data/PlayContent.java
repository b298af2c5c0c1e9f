/*
 * Describes one playable item and where its file lives below the play list directory. The three
 * factories build a downloadable file, a reference to an already stored file, or a stream that
 * carries only a URL and a content type. The file helpers resolve localDir/localName through
 * underPlayListDir, which returns null for any path outside that directory; each helper then does
 * nothing or reports no file.
 */
package data;

import java.io.File;
import java.io.Serializable;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import main.Helper;

/**
 * One item of a play list folder: a downloadable file or an internet radio
 * stream. {@link #stream} items have no local file.
 */
public class PlayContent implements Serializable {
    private String extension;
    private String name;
    private String URL;
    private String localName;
    private String localDir;

    private String uuid;          // file_uuid
    private boolean stream;       // internet radio stream item
    private String contentType;   // file_content_type / stream_content_type
    private String md5;           // file_md5checksum

    public PlayContent(String extension, String name, String URL) {
        this.extension = extension;
        this.name = name;
        this.URL = URL;
    }

    /** Downloadable file item. */
    public static PlayContent file(String folderUuid, String fileUuid, String extension, String name, String url, String contentType) {
        PlayContent c = new PlayContent(extension, name, url);
        c.uuid = fileUuid;
        c.localDir = folderUuid;
        c.localName = fileUuid + "." + extension;
        c.contentType = contentType;
        return c;
    }

    /** Reference to an already downloaded file. */
    public static PlayContent local(String localDir, String localName, String name) {
        // The extension is the text after the last dot: "song.mp3" gives mp3, and a name without a
        // dot gives null, which PlayList treats as not playable.
        int dot = localName.lastIndexOf('.');
        PlayContent c = new PlayContent(dot >= 0 ? localName.substring(dot + 1) : null, name, null);
        c.localDir = localDir;
        c.localName = localName;
        return c;
    }

    /** Internet radio stream item. */
    public static PlayContent stream(String name, String url, String contentType) {
        PlayContent c = new PlayContent(null, name, url);
        c.stream = true;
        c.contentType = contentType;
        return c;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return URL;
    }

    public String getExtension() {
        return extension;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLocalDir() {
        return localDir;
    }

    public String getLocalName() {
        return localName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isStream() {
        return stream;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    /**
     * Returns the file only when it lies below the play list directory and exists; otherwise
     * returns null.
     */
    public File getLocalFile() {
        File f = underPlayListDir(localDir + "/" + localName);
        if (f != null && f.exists()) return f;
        return null;
    }

    public boolean localFileExist() {
        File file = underPlayListDir(localDir + "/" + localName);
        return file != null && file.exists();
    }

    /**
     * Deletes the file, then deletes its folder directory once that directory holds nothing else.
     * A directory that cannot be listed is kept, and nothing happens when the file is absent.
     */
    public void removeContent() {
        File file = underPlayListDir(localDir + "/" + localName);
        if (file != null && file.exists()) {
            file.delete();
            File dir = underPlayListDir(localDir);
            if (dir == null) return;
            String[] rest = dir.list();
            if (rest != null && rest.length == 0)
                dir.delete();
        }
    }

    /** File below the play list directory, or null when the path leaves it. */
    private static File underPlayListDir(String relative) {
        String base = Helper.playListDir() + "/";
        try {
            Path baseDir = new File(base).toPath().toAbsolutePath().normalize();
            File f = new File(base + relative);
            Path p = f.toPath().toAbsolutePath().normalize();
            // Both paths are made absolute and normalized, so ".." segments are resolved before
            // the prefix test; for example, a localDir of ".." resolves outside and gives null.
            // The base directory itself is rejected too, so an empty relative path never names it.
            if (!p.startsWith(baseDir) || p.equals(baseDir)) return null;
            return f;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "PlayContent{" +
                "extension='" + extension + '\'' +
                ", name='" + name + '\'' +
                ", URL='" + URL + '\'' +
                ", localDir='" + localDir + '\'' +
                ", localName='" + localName + '\'' +
                '}';
    }
}
