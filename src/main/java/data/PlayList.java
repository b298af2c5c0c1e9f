/*
 * Represents one folder of files and hands them out for playback in shuffled rounds. contents
 * holds every item the server lists. playingList is the round in progress; it is refilled from
 * contents only when it runs empty, and nextContent removes each pick from it, so an item plays
 * once per round. refreshFrom and sameContents let PlayInfo.merge swap in new contents without
 * restarting a round.
 */
package data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class PlayList implements Serializable {
    /**
     * Extensions are compared in lower case, so "MP3" counts as playable.
     */
    private static final Set<String> PLAYABLE = new HashSet<>(Arrays.asList("mp3", "m4a", "mp4", "wav", "aif", "aiff"));

    private Random random = new Random();

    private String name;
    private String displayName; // folder_name
    public ArrayList<PlayContent> contents;
    public ArrayList<PlayContent> playingList;

    public PlayContent currentlyPlaying;

    public PlayList(String name) {
        this(name, name);
    }

    public PlayList(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        contents = new ArrayList<>();
        playingList = new ArrayList<>();
        currentlyPlaying = null;
    }

    public void addContent(PlayContent content) {
        contents.add(content);
    }

    /** Folder key (folder_uuid), also the name of the local storage directory. */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A null uuid never matches.
     */
    public PlayContent findByUuid(String uuid) {
        for (PlayContent c : contents) {
            if (uuid != null && uuid.equals(c.getUuid()))
                return c;
        }
        return null;
    }

    /**
     * Two snapshots share files when both have the same number of contents and
     * every local file name of the other one exists in this one.
     */
    public boolean sameContents(PlayList other) {
        // Items are compared by local name only, so a changed URL or checksum under the same name
        // still counts as the same.
        if (other == null || other.contents.size() != contents.size()) return false;
        Set<String> names = new HashSet<>();
        for (PlayContent c : contents) names.add(c.getLocalName());
        for (PlayContent c : other.contents) {
            if (!names.contains(c.getLocalName())) return false;
        }
        return true;
    }

    /**
     * Adopts a freshly fetched snapshot of the same folder while keeping the
     * local playback state (shuffle phase) intact.
     */
    public void refreshFrom(PlayList other) {
        this.displayName = other.displayName;
        this.contents = other.contents;
    }

    /**
     * Builds a new round only when the current one is empty, keeping items whose extension is
     * playable and whose file exists, then shuffles whatever remains.
     */
    public synchronized void generatePlayingList() {
        if (playingList.size() == 0) {
            playingList = new ArrayList<>();
            for (int i = 0; i < contents.size(); i++) {
                String ext = contents.get(i).getExtension();
                if (ext != null && PLAYABLE.contains(ext.toLowerCase()) && contents.get(i).localFileExist())
                    playingList.add(contents.get(i));
            }
        }
        Collections.shuffle(playingList);
    }

    public synchronized PlayContent nextContent() {
        try {
            generatePlayingList();
            // With an empty round, nextInt(0) throws and the catch returns null, so null means no
            // playable file is on disk.
            PlayContent next = playingList.get(random.nextInt(playingList.size()));
            playingList.remove(next);
            currentlyPlaying = next;
            return next;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes each item's local file; the folder directory is removed once it is left empty.
     */
    public void removeContents() {
        for (int i = 0; i < contents.size(); i++) {
            contents.get(i).removeContent();
        }
    }

    @Override
    public String toString() {
        return "PlayList{" +
                "name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", contents=" + contents +
                '}';
    }
}
