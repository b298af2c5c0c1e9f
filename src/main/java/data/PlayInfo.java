/*
 * Holds the parsed music player configuration: the play-control lists, the folders of downloadable
 * files and the quick-start keys. fromContents builds a fresh snapshot from the server JSON. merge
 * then swaps its parts into the live instance, carries over the playback position of lists and
 * folders that did not change, and reports whether anything did. merge assigns each volatile field
 * whole rather than editing it, so readers such as getCurrentlyList see either the old collection
 * or the new one.
 */
package data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class PlayInfo implements Serializable {
    private volatile ArrayList<List> lists = new ArrayList<>();
    private volatile ArrayList<PlayList> playLists = new ArrayList<>();
    private volatile QuickStart quickStart;

    /**
     * Parses the musicPlayer block:
     * playlists[] control list + folders[] grouping file items into play lists.
     */
    public static PlayInfo fromContents(JsonObject root) {
        JsonElement mpEl = root.get("musicPlayer");
        // Returns null when the musicPlayer block is missing or is not an object.
        if (mpEl == null || !mpEl.isJsonObject()) return null;
        JsonObject mp = mpEl.getAsJsonObject();

        PlayInfo info = new PlayInfo();

        if (mp.has("playlists") && mp.get("playlists").isJsonArray()) {
            for (JsonElement e : mp.get("playlists").getAsJsonArray()) {
                // Non-object entries are skipped, but a list entry that fails inside List.fromJson
                // is not caught and ends the whole parse.
                if (e.isJsonObject())
                    info.lists.add(List.fromJson(e.getAsJsonObject()));
            }
        }

        if (mp.has("folders") && mp.get("folders").isJsonArray()) {
            for (JsonElement e : mp.get("folders").getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject f = e.getAsJsonObject();

                // folder_uuid is required, so a folder without it throws out of this method;
                // folder_name falls back to the uuid.
                String folderUuid = f.get("folder_uuid").getAsString();
                String folderName = (f.has("folder_name") && !f.get("folder_name").isJsonNull())
                        ? f.get("folder_name").getAsString() : folderUuid;

                PlayList folder = new PlayList(folderUuid, folderName);
                if (f.has("folder_contents") && f.get("folder_contents").isJsonArray()) {
                    for (JsonElement ce : f.get("folder_contents").getAsJsonArray()) {
                        // Each file needs file_uuid, file_extension and file_location. An entry
                        // missing one of them is dropped and the rest of the folder is kept. The
                        // name defaults to "" and the content type to null.
                        try {
                            JsonObject c = ce.getAsJsonObject();
                            PlayContent pc = PlayContent.file(
                                    folderUuid,
                                    c.get("file_uuid").getAsString(),
                                    c.get("file_extension").getAsString(),
                                    (c.has("file_name") && !c.get("file_name").isJsonNull()) ? c.get("file_name").getAsString() : "",
                                    c.get("file_location").getAsString(),
                                    (c.has("file_content_type") && !c.get("file_content_type").isJsonNull()) ? c.get("file_content_type").getAsString() : null);
                            if (c.has("file_md5checksum") && !c.get("file_md5checksum").isJsonNull())
                                pc.setMd5(c.get("file_md5checksum").getAsString());
                            folder.addContent(pc);
                        } catch (Exception ignored) {
                            // skip malformed entries
                        }
                    }
                }
                info.playLists.add(folder);
            }
        }

        // A missing or non-object quickStart gives null.
        info.quickStart = QuickStart.fromJson(mp.get("quickStart"));
        return info;
    }

    /**
     * Updates the current snapshot from a freshly fetched one while keeping local
     * rotation state (currentlyPlayingList / per-folder shuffle phase) of unchanged
     * lists and folders.
     *
     * @return true when the lists, the folders or the quick-start hash changed.
     */
    public boolean merge(PlayInfo n) {
        boolean changed = false;

        // Lists are compared by their toString text, and when it matches, the old lists stay in
        // place with their positions. Otherwise the new lists replace them. Each new list with the
        // same uuid and an identical orderedList inherits the old position, so its rotation
        // continues.
        if (!lists.toString().equals(n.lists.toString())) {
            for (List nl : n.lists) {
                for (List ol : lists) {
                    if (ol.getUuid() != null && ol.getUuid().equals(nl.getUuid())
                            && ol.getOrderedList().equals(nl.getOrderedList())) {
                        nl.currentlyPlayingList = ol.currentlyPlayingList;
                    }
                }
            }
            lists = n.lists;
            changed = true;
        }

        ArrayList<PlayList> merged = new ArrayList<>();
        // Folders are matched by folder uuid. A matching folder with the same files keeps its old
        // object, and so its playingList and currentlyPlaying, after taking the new contents. Any
        // other folder is taken new and marks a change.
        for (PlayList nf : n.playLists) {
            PlayList of = getPlayList(nf.getName());
            if (of != null && of.sameContents(nf)) {
                of.refreshFrom(nf); // keeps shuffle phase
                merged.add(of);
            } else {
                merged.add(nf);
                changed = true;
            }
        }
        // A removed folder changes nothing in the loop above, so this size test catches it:
        // keeping two unchanged folders out of three old ones gives 2 against 3.
        if (merged.size() != playLists.size()) changed = true;
        playLists = merged;

        String oldHash = quickStart != null ? quickStart.getHash() : null;
        String newHash = n.quickStart != null ? n.quickStart.getHash() : null;
        // Quick-start changes are detected by hash alone; Objects.equals handles null on either
        // side.
        if (!Objects.equals(oldHash, newHash)) changed = true;
        quickStart = n.quickStart;

        return changed;
    }

    /**
     * Picks the active list with the highest getPriority. On a tie the earlier list in server
     * order wins, because the test is strictly greater. The chosen list's name is also published
     * as a system property. When no list is active, nothing is set and null is returned.
     */
    public List getCurrentlyList() {
        List current = null;
        for (List list : lists) {
            if (list.isActive() && (current == null || list.getPriority() > current.getPriority()))
                current = list;
        }
        if (current != null) {
            System.setProperty("dijitalsanat.currentList", current.getName());
        }
        return current;
    }

    public ArrayList<List> getLists() {
        return lists;
    }

    public ArrayList<PlayList> getPlayLists() {
        return playLists;
    }

    public QuickStart getQuickStart() {
        return quickStart;
    }

    public PlayList getPlayList(String playListName) {
        for (PlayList p : playLists) {
            // Matches on the folder uuid that PlayList.getName returns, not on the display name.
            if (p != null && p.getName().equals(playListName)) {
                return p;
            }
        }
        return null;
    }

    /** Resolves a quick-start key to a playable content of the quick-start folder. */
    public PlayContent getQuickStartContent(int key) {
        // Reads the volatile field once, so a concurrent merge cannot swap it between the null
        // check and its use.
        QuickStart qs = quickStart;
        if (qs == null) return null;
        QuickStart.Key k = qs.getKey(key);
        if (k == null) return null;

        PlayList folder = getPlayList(qs.getFolderUuid());
        if (folder == null) return null;

        // Returns the content only when the key exists, its folder is present and the file is
        // already on disk; otherwise returns null.
        PlayContent c = folder.findByUuid(k.fileUuid);
        if (c != null && c.localFileExist()) return c;
        return null;
    }
}
