/*
 * Parses the quickStart block into numbered keys, each naming a file uuid inside one folder, plus
 * a hash that PlayInfo.merge compares to detect changes. PlayInfo.getQuickStartContent looks up a
 * key here and resolves its file in that folder.
 */
package data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Quick-start keys, each bound to a file of the quick-start folder.
 */
public class QuickStart implements Serializable {
    /**
     * Fixed binding of a key number to a file uuid and a description.
     */
    public static class Key implements Serializable {
        public final int key;
        public final String description;
        public final String fileUuid;

        Key(int key, String description, String fileUuid) {
            this.key = key;
            this.description = description;
            this.fileUuid = fileUuid;
        }
    }

    private String folderUuid;
    private String hash;
    /**
     * Keyed by key number in JSON order. A repeated number replaces the earlier binding but keeps
     * its first position.
     */
    private final Map<Integer, Key> keys = new LinkedHashMap<>();

    public static QuickStart fromJson(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();

        QuickStart qs = new QuickStart();
        qs.folderUuid = (o.has("folder_uuid") && !o.get("folder_uuid").isJsonNull()) ? o.get("folder_uuid").getAsString() : null;
        qs.hash = (o.has("hash") && !o.get("hash").isJsonNull()) ? o.get("hash").getAsString() : null;

        if (o.has("keys") && o.get("keys").isJsonArray()) {
            for (JsonElement e : o.get("keys").getAsJsonArray()) {
                // An entry without a numeric key or a file_uuid is skipped silently; the
                // description defaults to "".
                try {
                    JsonObject k = e.getAsJsonObject();
                    int key = k.get("key").getAsInt();
                    String description = (k.has("description") && !k.get("description").isJsonNull()) ? k.get("description").getAsString() : "";
                    String fileUuid = k.get("file_uuid").getAsString();
                    qs.keys.put(key, new Key(key, description, fileUuid));
                } catch (Exception ignored) {
                }
            }
        }
        return qs;
    }

    public String getFolderUuid() {
        return folderUuid;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Returns null for an unbound key.
     */
    public Key getKey(int key) {
        return keys.get(key);
    }
}
