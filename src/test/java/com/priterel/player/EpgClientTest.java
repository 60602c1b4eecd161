/*
 * Checks EpgClient against a local HTTP origin from TestSupport. It covers how XMLTV offsets are
 * applied and programmes are sorted, the per-URL cache and its invalidation, and the boundaries of
 * playingNow and comingNext. Robolectric supplies the Android XML parser.
 */
package com.priterel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgClientTest {
    private static final long NOON_UTC = 1_797_422_400_000L; // 2026-12-16 12:00:00 UTC

    @Test public void xmltvTimesTakeTheirOffsetAndComeSorted() throws Exception {
        try (TestSupport.Origin origin = new TestSupport.Origin()) {
            // The later programme comes first in the document to show the sort, and channel y is
            // dropped because only x was asked for.
            origin.serve("/offsets.xml", "<tv>"
                    + "<programme start=\"20261216150000 +0200\" stop=\"20261216120000 -0330\" channel=\"x\"><title>Depois</title></programme>"
                    + "<programme start=\"20261216120000\" stop=\"20261216130000 +0000\" channel=\"x\"><title>Antes</title><desc>D</desc></programme>"
                    + "<programme start=\"20261216000000\" stop=\"20261216010000\" channel=\"y\"><title>Outro</title></programme></tv>");
            List<EpgClient.Programme> guide = EpgClient.loadXmltv(origin.url("/offsets.xml"), "x", Collections.emptySet());
            assertEquals(2, guide.size());
            assertEquals("Antes", guide.get(0).title);
            assertEquals(NOON_UTC, guide.get(0).startMs);
            assertEquals(NOON_UTC + 3_600_000L, guide.get(0).stopMs);
            assertEquals("D", guide.get(0).description);
            // +0200 moves 15:00 back to NOON_UTC + 1 h, and -0330 moves the 12:00 stop forward to
            // NOON_UTC + 3 h 30 min.
            assertEquals(NOON_UTC + 3_600_000L, guide.get(1).startMs);
            assertEquals(NOON_UTC + 3 * 3_600_000L + 1_800_000L, guide.get(1).stopMs);
            // Without a desc element the description stays empty.
            assertEquals("", guide.get(1).description);
        }
    }

    @Test public void theLiveIdsAroundAreKeptPerUrlUntilInvalidated() throws Exception {
        try (TestSupport.Origin origin = new TestSupport.Origin()) {
            origin.serve("/guide.xml", "<tv>"
                    + "<programme start=\"20261216120000\" stop=\"20261216130000\" channel=\"a\"><title>A</title></programme>"
                    + "<programme start=\"20261216120000\" stop=\"20261216130000\" channel=\"b\"><title>B</title></programme></tv>");
            String url = origin.url("/guide.xml");
            HashSet<String> around = new HashSet<>(Arrays.asList("a", "b"));
            assertEquals(1, EpgClient.loadXmltv(url, "a", around).size());
            // b was seeded by the first download, so this call is answered from the cache.
            assertEquals(1, EpgClient.loadXmltv(url, "b", around).size());
            assertEquals(1, origin.count("/guide.xml"));
            // c was never kept, so the guide is fetched again, and that download keeps only c.
            assertEquals(0, EpgClient.loadXmltv(url, "c", Collections.emptySet()).size());
            assertEquals(2, origin.count("/guide.xml"));
            EpgClient.invalidate(url);
            // Without invalidate, this call would be answered from the empty list now stored for
            // c.
            EpgClient.loadXmltv(url, "c", Collections.emptySet());
            assertEquals(3, origin.count("/guide.xml"));
        }
    }

    @Test public void playingNowAndComingNextAtTheirEdges() {
        EpgClient.Programme first = new EpgClient.Programme(1000, 2000, "A", null);
        EpgClient.Programme gap = new EpgClient.Programme(3000, 4000, "B", null);
        List<EpgClient.Programme> guide = Arrays.asList(first, gap);
        assertSame(first, EpgClient.playingNow(guide, 1000));
        // Stop is exclusive, so nothing is playing at 2000.
        assertNull(EpgClient.playingNow(guide, 2000));
        assertSame(gap, EpgClient.comingNext(guide, 1000));
        assertSame(gap, EpgClient.comingNext(guide, 2500));
        // At 3000 B has already started, so it is no longer next.
        assertNull(EpgClient.comingNext(guide, 3000));
        assertNull(EpgClient.playingNow(Collections.emptyList(), 1000));
    }
}
