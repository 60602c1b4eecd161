/*
 * Fetches programme guides over HTTP through CatalogHttpClient and turns them into read-only
 * Programme lists sorted by start time. An Xtream reply is parsed afresh on each call. An XMLTV
 * document is parsed once per URL, and its lists for the requested id and the given live ids go
 * into a static map whose reads and writes are synchronized on it, while the download and parse
 * run outside the lock. A request for an id outside that entry downloads again and replaces the
 * entry, and invalidate drops it.
 */
package com.priterel.player;

import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads programme guides for live channels, from an XMLTV document or an Xtream short-EPG reply.
 * XMLTV programmes are kept per URL for the requested channel and the live channels around it.
 */
public final class EpgClient {
    private static final int TIMEOUT_MS = 20000;
    private static final int MAX_BYTES = 48 * 1024 * 1024;
    /** XMLTV URL -> channel id -> its programmes, for the ids asked for at the last download. */
    private static final Map<String, Map<String, List<Programme>>> kept = new HashMap<>();

    /**
     * Times are epoch milliseconds with stop exclusive, as playingNow reads them, and null text
     * becomes empty.
     */
    public static final class Programme {
        public final long startMs, stopMs;
        public final String title, description;
        Programme(long startMs, long stopMs, String title, String description) {
            this.startMs = startMs; this.stopMs = stopMs;
            this.title = title == null ? "" : title;
            this.description = description == null ? "" : description;
        }
    }

    private EpgClient() { }

    /**
     * The timestamps are scaled from seconds to milliseconds, and title and description are
     * decoded from Base64, so a missing one decodes from an empty string to empty text. A reply
     * without epg_listings throws from getJSONArray.
     */
    public static List<Programme> loadXtream(String url) throws Exception {
        JSONArray listings = new JSONObject(CatalogHttpClient.read(url, TIMEOUT_MS, MAX_BYTES))
                .getJSONArray("epg_listings");
        ArrayList<Programme> programmes = new ArrayList<>();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            programmes.add(new Programme(listing.getLong("start_timestamp") * 1000L,
                    listing.getLong("stop_timestamp") * 1000L,
                    base64(listing.optString("title")), base64(listing.optString("description"))));
        }
        return sorted(programmes);
    }

    public static List<Programme> loadXmltv(String url, String epgId, Set<String> liveIds) throws Exception {
        synchronized (kept) {
            Map<String, List<Programme>> channels = kept.get(url);
            // An id seeded by the last download is served even when its list is empty, so a
            // channel without programmes does not cause a refetch.
            if (channels != null && channels.containsKey(epgId)) return channels.get(epgId);
        }
        // Only the requested id and the live ids get lists, so programmes for any other channel
        // find no list and are dropped during parsing.
        HashMap<String, List<Programme>> channels = new HashMap<>();
        channels.put(epgId, new ArrayList<Programme>());
        for (String id : liveIds) channels.put(id, new ArrayList<Programme>());
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(CatalogHttpClient.read(url, TIMEOUT_MS, MAX_BYTES)));
        List<Programme> target = null;
        String start = null, stop = null, title = "", description = "";
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // A programme tag resets the fields. Title and desc are read only inside a kept
            // programme, and the closing tag adds the programme only when both start and stop were
            // present.
            if (event == XmlPullParser.START_TAG && "programme".equals(parser.getName())) {
                target = channels.get(parser.getAttributeValue(null, "channel"));
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
                title = "";
                description = "";
            } else if (event == XmlPullParser.START_TAG && target != null && "title".equals(parser.getName())) {
                title = parser.nextText();
            } else if (event == XmlPullParser.START_TAG && target != null && "desc".equals(parser.getName())) {
                description = parser.nextText();
            } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                if (target != null && start != null && stop != null)
                    target.add(new Programme(xmltvTime(start), xmltvTime(stop), title, description));
                target = null;
            }
        }
        for (Map.Entry<String, List<Programme>> channel : channels.entrySet())
            channel.setValue(sorted(channel.getValue()));
        synchronized (kept) {
            // This overwrites any earlier entry for the URL, so ids kept from a previous download
            // are forgotten.
            kept.put(url, channels);
        }
        return channels.get(epgId);
    }

    public static void invalidate(String url) {
        synchronized (kept) {
            kept.remove(url);
        }
    }

    /**
     * Start is inclusive and stop exclusive, and the first match in list order wins. A gap or an
     * empty list gives null.
     */
    public static Programme playingNow(List<Programme> programmes, long now) {
        for (Programme programme : programmes)
            if (programme.startMs <= now && now < programme.stopMs) return programme;
        return null;
    }

    /**
     * This yields the soonest programme only because the lists are sorted by start. The test is
     * strictly later, so a programme starting exactly now is not next.
     */
    public static Programme comingNext(List<Programme> programmes, long now) {
        for (Programme programme : programmes) if (programme.startMs > now) return programme;
        return null;
    }

    /** "yyyyMMddHHmmss" in UTC, then an optional "+hhmm" or "-hhmm" offset. */
    private static long xmltvTime(String value) throws ParseException {
        String text = value.trim();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A value shorter than 14 characters throws here, and that fails the whole load.
        long utc = format.parse(text.substring(0, 14)).getTime();
        String offset = text.substring(14).trim();
        if (!offset.matches("[+-][0-9]{4}")) return utc;
        // An offset that is absent or not exactly a sign and four digits is ignored, leaving UTC.
        // For 150000 +0200, minutes is 120 and 7,200,000 ms is subtracted, giving 13:00 UTC, while
        // -0330 adds 210 minutes, turning 12:00 into 15:30 UTC.
        long minutes = Integer.parseInt(offset.substring(1, 3)) * 60L + Integer.parseInt(offset.substring(3));
        return utc - (offset.charAt(0) == '-' ? -minutes : minutes) * 60000L;
    }

    private static String base64(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static List<Programme> sorted(List<Programme> programmes) {
        // The sort is stable, so equal starts keep their document order, and the unmodifiable view
        // guards the lists shared through the cache.
        Collections.sort(programmes, new Comparator<Programme>() {
            public int compare(Programme a, Programme b) { return Long.compare(a.startMs, b.startMs); }
        });
        return Collections.unmodifiableList(programmes);
    }
}
