/*
 * Keeps the player's list of entries in static, process-wide state, guarded by the class lock so
 * that bridge, UI thread and player code all see one whole list. replace parses a JSON array of
 * rows and swaps in a new list only when every row passes its checks, so one bad row leaves the
 * old queue in place. single builds a one-row array and goes through the same path. Readers use
 * size, get and epgIds, and clear empties the list.
 */
package com.priterel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class PlaybackQueue {
    /**
     * Immutable; isVod is true for both "movie" and "episode", the two non-live kinds that replace
     * accepts.
     */
    public static final class Entry {
        public final String url, title, hint, kind, progressKey, epgUrl, epgId;
        Entry(String url, String title, String hint, String kind,
                String progressKey, String epgUrl, String epgId) {
            this.url = url; this.title = title; this.hint = hint;
            this.kind = kind; this.progressKey = progressKey;
            this.epgUrl = epgUrl; this.epgId = epgId;
        }
        public boolean isLive() { return "live".equals(kind); }
        public boolean isEpisode() { return "episode".equals(kind); }
        public boolean isVod() { return !isLive(); }
    }

    /**
     * Never changed in place: each change swaps the whole reference, and the list itself is
     * unmodifiable.
     */
    private static List<Entry> queue = Collections.emptyList();

    private PlaybackQueue() { }

    /**
     * Builds a five-column row with an empty progressKey and no EPG columns, which meets replace's
     * minimum width.
     */
    public static synchronized boolean single(String url, String title, boolean movie,
            String hint) {
        JSONArray array = new JSONArray();
        JSONArray item = new JSONArray();
        item.put(url);
        item.put(title);
        item.put(hint);
        item.put(movie ? "movie" : "live");
        item.put("");
        array.put(item);
        return replace(array.toString(), 0);
    }

    // Each row: [url, title, hint, kind, progressKey, epgUrl?, epgId?]
    public static synchronized boolean replace(String json, int index) {
        // Length is checked before parsing, so a large input is rejected without building a JSON
        // tree.
        if (json == null || json.length() > 6 * 1024 * 1024) return false;
        try {
            JSONArray array = new JSONArray(json);
            // Rejects an empty array, more than 6,000 rows, or an index outside 0..length-1.
            if (array.length() == 0 || array.length() > 6000 || index < 0 || index >= array.length())
                return false;
            ArrayList<Entry> next = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONArray row = array.getJSONArray(i);
                // Fewer than five columns rejects the whole queue.
                if (row.length() < 5) return false;
                String url = row.getString(0), title = row.optString(1, "Conteúdo");
                String hint = row.optString(2, ""), kind = row.optString(3, "");
                String progressKey = row.optString(4, "");
                if ((!url.startsWith("http://") && !url.startsWith("https://")) || url.length() > 8192
                        || (!"live".equals(kind)
                        && !"movie".equals(kind)
                        && !"episode".equals(kind))) return false;
                String epgUrl = row.optString(5, "");
                String epgId = row.optString(6, "");
                // EPG fields are checked for every kind, before non-live rows have them blanked.
                if (epgUrl.length() > 8192 || epgId.length() > 240
                        || (!epgUrl.isEmpty() && !epgUrl.startsWith("http://")
                        && !epgUrl.startsWith("https://"))) return false;
                // EPG data only applies to live channels.
                if (!"live".equals(kind)) {
                    epgUrl = "";
                    epgId = "";
                }
                next.add(new Entry(url, title, hint, kind, progressKey, epgUrl, epgId));
            }
            // Reached only after every row passes; any early return leaves the previous queue as
            // it was.
            queue = Collections.unmodifiableList(next);
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    public static synchronized int size() { return queue.size(); }
    public static synchronized Entry get(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    // EPG ids of the live entries in the block of 40 that contains center.
    public static synchronized Set<String> epgIds(String epgUrl, int center) {
        HashSet<String> ids = new HashSet<>();
        // For center 85 the block is 80–119, cut short at the queue size. Java division rounds
        // toward zero, so -5 gives 0 and -45 gives -40, which max raises to 0.
        int start = Math.max(0, (center / 40) * 40);
        int end = Math.min(queue.size(), start + 40);
        for (int i = start; i < end; i++) {
            Entry item = queue.get(i);
            // A null epgUrl matches no entry, so the set comes back empty.
            if (item.isLive() && epgUrl != null && epgUrl.equals(item.epgUrl) && !item.epgId.isEmpty())
                ids.add(item.epgId);
        }
        return ids;
    }

    public static synchronized void clear() { queue = Collections.emptyList(); }
}
