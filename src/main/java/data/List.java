/*
 * Models one play-control list parsed from a musicPlayer.playlists[] JSON entry and decides, from
 * the clock, whether it should play now. fromJson fills the fields. isActive and getPriority then
 * let PlayInfo pick the active list with the highest priority. nextPlayList walks orderedList in a
 * loop and keeps its position in the public currentlyPlayingList field, which PlayInfo.merge
 * copies across refreshes. A list whose content type is STREAM instead yields one synthesized
 * stream item through getStreamContent.
 */
package data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;

public class List implements Serializable {
    private String uuid;
    private String name;

    private String contentType; // "STREAM" for stream lists
    private boolean status;

    private String startDatetime;
    private String endDatetime;

    private ListType type;
    private RecurringType recurringType;
    private ArrayList<Integer> recurringWeekly;

    private String recurringStartTime;
    private String recurringEndTime;

    private ArrayList<String> orderedList; // ordered list

    // internet radio stream
    private String streamName;
    private String streamUrl;
    private String streamContentType;

    /**
     * Index of the last entry nextPlayList returned; -1 means none yet, so the first call yields
     * index 0.
     */
    public int currentlyPlayingList = -1;

    /**
     * Instances come only from fromJson.
     */
    private List() {}

    /** Parses one entry of musicPlayer.playlists[]. */
    public static List fromJson(JsonObject o) {
        List l = new List();
        l.uuid = optString(o, "playlist_uuid");
        l.name = optString(o, "playlist_name");
        l.contentType = optString(o, "playlist_content_type");
        l.status = optBoolean(o, "playlist_status");

        l.startDatetime = optString(o, "playlist_start_datetime");
        l.endDatetime = optString(o, "playlist_end_datetime");

        String type = optString(o, "playlist_type");
        // The type is RECURRING only for that exact value. Otherwise a list with neither start nor
        // end datetime is GENERAL and any other is SPECIFIC. An empty string counts as present, so
        // a start of "" with no end still gives SPECIFIC.
        l.type = "RECURRING".equals(type) ? ListType.RECURRING
                : (l.startDatetime == null && l.endDatetime == null) ? ListType.GENERAL
                : ListType.SPECIFIC;

        String recurringType = optString(o, "recurring_type");
        // A missing or unknown recurring_type leaves recurringType null, which isActive treats
        // like DAILY: there is no weekday check.
        if ("WEEKLY".equals(recurringType)) {
            l.recurringType = RecurringType.WEEKLY;
        } else if ("DAILY".equals(recurringType)) {
            l.recurringType = RecurringType.DAILY;
        }

        // Holds weekday numbers in the numbering isActive uses; a non-numeric element throws out
        // of fromJson.
        l.recurringWeekly = new ArrayList<>();
        JsonElement weekly = o.get("recurring_weekly");
        if (weekly != null && weekly.isJsonArray()) {
            for (JsonElement e : weekly.getAsJsonArray()) {
                l.recurringWeekly.add(e.getAsInt());
            }
        }

        l.recurringStartTime = optString(o, "recurring_start_time");
        l.recurringEndTime = optString(o, "recurring_end_time");

        l.orderedList = new ArrayList<>();
        JsonElement orders = o.get("playlist_contents_orders");
        if (orders != null && orders.isJsonArray()) {
            for (JsonElement e : orders.getAsJsonArray()) {
                // JSON null entries are dropped, so orderedList never holds null.
                if (!e.isJsonNull()) l.orderedList.add(e.getAsString());
            }
        }

        // internet radio stream
        JsonElement stream = o.get("playlist_stream");
        if (stream != null && stream.isJsonObject()) {
            JsonObject s = stream.getAsJsonObject();
            l.streamName = optString(s, "stream_name");
            l.streamUrl = optString(s, "stream_url");
            l.streamContentType = optString(s, "stream_content_type");
        }
        return l;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isStream() {
        return "STREAM".equals(contentType);
    }

    /** Synthesized playable stream item, or null when this list is not a resolvable stream. */
    public PlayContent getStreamContent() {
        if (!isStream() || streamUrl == null) return null;
        // The stream's display name falls back to the list name when the stream has none.
        return PlayContent.stream(streamName != null ? streamName : name, streamUrl, streamContentType);
    }

    public ArrayList<String> getOrderedList() {
        return orderedList;
    }

    /**
     * Checks, in order, the enabled flag, the absolute date range and, for RECURRING lists, the
     * daily time window and the weekday. A bound that is missing or fails to parse does not
     * restrict. Both ends are inclusive, so a list ending exactly now still counts.
     */
    public boolean isActive() {
        if (!status) return false;

        LocalDateTime now = LocalDateTime.now();

        LocalDateTime start = parseDateTime(startDatetime);
        LocalDateTime end = parseDateTime(endDatetime);

        if (start != null && start.isAfter(now)) return false;
        if (end != null && end.isBefore(now)) return false;

        if (type == ListType.RECURRING) {
            // Nanoseconds are dropped, so the window comparisons use whole seconds.
            LocalTime time = LocalTime.of(now.getHour(), now.getMinute(), now.getSecond());

            LocalTime rStart = parseTime(recurringStartTime);
            LocalTime rEnd = parseTime(recurringEndTime);

            if (rStart != null && rStart.isAfter(time)) return false;
            if (rEnd != null && rEnd.isBefore(time)) return false;

            if (recurringType == RecurringType.WEEKLY) {
                // Calendar numbers Sunday as 1, so subtracting one gives Sunday 0 and Wednesday 3;
                // recurringWeekly must use this numbering.
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // 0 = pazar, 1 = pazartesi ..
                if (!recurringWeekly.contains(day)) return false;
            }
        }

        return true;
    }

    /**
     * Scores how specific a list is so getCurrentlyList can prefer it: a date range adds 10,
     * RECURRING adds 5 and WEEKLY adds 5 more. For example, a WEEKLY list with a date range scores
     * 20, a DAILY one without a range scores 5 and a GENERAL list scores 0.
     */
    public int getPriority() {
        int priority = 0;
        if (startDatetime != null || endDatetime != null) { // specific time range
            priority += 10;
        }
        if (type == ListType.RECURRING) { // recurring list type
            priority += 5;
        }
        if (type == ListType.RECURRING && recurringType == RecurringType.WEEKLY) { // weekly recurring type
            priority += 5;
        }
        return priority;
    }

    /**
     * Returns orderedList entries in a loop. With three entries the index goes from -1 to 0, 1, 2
     * and then back to 0. Returns null and leaves the index unchanged when the list is empty.
     */
    public String nextPlayList() {
        if (orderedList.isEmpty()) return null;
        int i = currentlyPlayingList + 1;
        if (i >= orderedList.size()) i = 0;
        currentlyPlayingList = i;
        return orderedList.get(currentlyPlayingList);
    }

    /**
     * A five-character "HH:mm" value gets ":00" appended before parsing. An empty or unparseable
     * value gives null, which isActive treats as no bound.
     */
    private static LocalTime parseTime(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return LocalTime.parse(value.length() == 5 ? value + ":00" : value); // local time
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries three formats in turn, each only after the previous one fails: ISO local date-time
     * with a space allowed in place of T, then ISO date-time with an offset converted to the
     * system zone, then "yyyy-MM-dd HH:mm". Returns null when none match.
     */
    private static LocalDateTime parseDateTime(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            return LocalDateTime.parse(value.replace(' ', 'T')); // local date time
        } catch (Exception e) {
            try {
                return OffsetDateTime.parse(value.replace(' ', 'T')).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            } catch (Exception e2) {
                // pattern e.g. "2016-05-20 05:00"
                try {
                    return LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                } catch (Exception e3) {
                    return null;
                }
            }
        }
    }

    /**
     * An absent key and a JSON null both give null.
     */
    private static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    /**
     * Reads a flag that may be a JSON boolean, a number or a string. Numbers are true when
     * non-zero, and the string "1" becomes true through getAsInt. A string such as "TRUE" fails
     * both int reads and falls through to the case-insensitive text check. An absent or null value
     * is false.
     */
    private static boolean optBoolean(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return false;
        try {
            // Only a JSON boolean is read as one: getAsBoolean reads the number 1 as false.
            return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsInt() != 0;
        } catch (Exception ex) {
            try {
                return e.getAsInt() != 0;
            } catch (Exception ex2) {
                return "true".equalsIgnoreCase(e.getAsString());
            }
        }
    }

    @Override
    public String toString() {
        // Covers the scheduling fields and the URL, but not the stream name or the stream content
        // type; PlayInfo.merge compares lists through this text.
        return "List{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", contentType='" + contentType + '\'' +
                ", status=" + status +
                ", startDatetime='" + startDatetime + '\'' +
                ", endDatetime='" + endDatetime + '\'' +
                ", type=" + type +
                ", recurringType=" + recurringType +
                ", recurringWeekly=" + recurringWeekly +
                ", recurringStartTime='" + recurringStartTime + '\'' +
                ", recurringEndTime='" + recurringEndTime + '\'' +
                ", orderedList=" + orderedList +
                ", streamUrl='" + streamUrl + '\'' +
                '}';
    }
}
