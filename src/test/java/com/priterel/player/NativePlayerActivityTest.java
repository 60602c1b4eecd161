/*
 * Runs NativePlayerActivity under Robolectric against a local origin that serves a silent MP3, a
 * live HLS playlist and guide documents, then checks what appears on screen and how the player
 * moves. Each test loads rows into PlaybackQueue, opens the activity at an index, finds views by
 * how their text starts, clicks buttons and sends remote keys. The tests cover mime types chosen
 * by hint, where live and VOD start, queue navigation, seeking and layout, play and pause, the
 * track pickers, HTTP errors and retry, the result returned to the caller, and the XMLTV and
 * Xtream guides. Media3 works on its own threads, so the waits poll with TestSupport.waitUntil.
 */
package com.priterel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen starts landscape at 960 by 540 dp, and some tests change it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class NativePlayerActivityTest {
    /** 69,984 ms of silent MP3 (VOD), and a live HLS playlist of 10 s MP3 segments. */
    static final long DURATION = 69_984L;
    /**
     * Each test gets a fresh origin, whose gates and fail let it hold back or break single paths.
     */
    TestSupport.Origin origin;
    private ActivityController<NativePlayerActivity> controller;
    NativePlayerActivity activity;

    /**
     * The playlist lists one 10 s segment six times with no end marker, so the player sees a 60 s
     * live window.
     */
    @Before public void serve() throws Exception {
        origin = new TestSupport.Origin().serve("/film.mp3", TestSupport.mp3(70)).serve("/live/0.mp3", TestSupport.mp3(10));
        StringBuilder live = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 6; i++) live.append("#EXTINF:10.0,\n0.mp3\n");
        origin.serve("/live/index.m3u8", live.toString());
    }

    @After public void stop() {
        // controller stays null when a test never opened the activity.
        if (controller != null) controller.pause().stop().destroy();
        PlaybackQueue.clear();
        origin.close();
    }

    static JSONArray row(String url, String title, String hint, String kind, String... epg) {
        // Columns are URL, title, hint, kind and key, with the URL reused as the key, followed by
        // optional guide values: an XMLTV URL and a channel id, or an Xtream URL alone.
        JSONArray row = new JSONArray().put(url).put(title).put(hint).put(kind).put(url);
        for (String value : epg) row.put(value);
        return row;
    }

    void open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), NativePlayerActivity.class);
        // setup runs create, start and resume, so the activity and its player exist when open
        // returns.
        controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    void openQueue(int index, long resumeMs, JSONArray... rows) {
        JSONArray queue = new JSONArray();
        for (JSONArray row : rows) queue.put(row);
        // replace must accept the queue, or the test stops here.
        assertTrue(PlaybackQueue.replace(queue.toString(), index));
        open(new Intent().putExtra("streamIndex", index).putExtra("streamResumeMs", resumeMs));
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The first view on screen of that type whose text starts with prefix, or null. */
    <T extends View> T shown(Class<T> type, String prefix) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // Buttons are TextViews too, a view without text matches only the empty prefix, and
            // isShown also requires every ancestor to be visible.
            if (type.isInstance(view) && (view instanceof TextView ? ((TextView) view).getText().toString().startsWith(prefix) : prefix.isEmpty())
                    && view.isShown()) return type.cast(view);
        }
        return null;
    }

    String shownText(String prefix) {
        TextView view = shown(TextView.class, prefix);
        return view == null ? null : view.getText().toString();
    }

    void click(String label) {
        Button button = shown(Button.class, label);
        // A missing or disabled button fails the test, naming its label.
        assertTrue(label, button != null && button.isEnabled());
        button.performClick();
    }

    Player player() { return shown(PlayerView.class, "").getPlayer(); }

    void key(int code) { activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    void waitForReady() { TestSupport.waitUntil(() -> player().getPlaybackState() == Player.STATE_READY); }

    private static void assertNear(long expected, long actual) {
        // Gives 1.5 s of slack for positions read while playback runs.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 1500);
    }

    @Test public void hintsPickTheMimeTypeAndVodResumes() {
        String film = origin.url("/film.mp3");
        // All three rows point at the same MP3 and differ only in hint, and opening at index 2
        // with 20 s resumes E3 near 20 s.
        openQueue(2, 20_000L, row(film, "E1", "hls", "episode"), row(film, "E2", "ts", "episode"),
                row(film, "E3", "mp4", "episode"));
        waitForReady();
        assertEquals("E3", shownText("E3"));
        assertNear(20_000L, player().getCurrentPosition());
        // mp4 gives video/mp4, ts video/mp2t and hls application/x-mpegURL, whatever the file
        // holds.
        assertEquals("video/mp4", player().getCurrentMediaItem().localConfiguration.mimeType);
        click("◀ Episódio anterior");
        assertEquals("video/mp2t", player().getCurrentMediaItem().localConfiguration.mimeType);
        click("◀ Episódio anterior");
        assertEquals("application/x-mpegURL", player().getCurrentMediaItem().localConfiguration.mimeType);
    }

    @Test public void liveStartsWhereTheStreamIsUnderItsTitle() {
        openQueue(0, 20_000L, row(origin.url("/live/index.m3u8"), "Canal 1", "", "live"));
        waitForReady();
        // The live edge of a 60 s window with 10 s segments, not the 20 s asked for.
        assertNear(30_000L, player().getCurrentPosition());
        // A live item shows the live label before its title and offers no −10 s button.
        assertTrue(shown(TextView.class, "● AO VIVO · Canal 1") != null);
        assertNull(shown(Button.class, "−10 s"));
    }

    @Test public void anIndexOutsideTheQueueUsesTheExtrasOrShowsTheFatalMessage() {
        // With index 4 and an empty queue, the activity plays the single item described by the
        // extras.
        open(new Intent().putExtra("streamIndex", 4).putExtra("streamUrl", origin.url("/film.mp3"))
                .putExtra("streamTitle", "Avulso").putExtra("streamVod", true).putExtra("streamHint", "mp4"));
        waitForReady();
        assertEquals("Avulso", shownText("Avulso"));
        controller.pause().stop().destroy();
        PlaybackQueue.clear();

        // With neither a queue row nor a URL there is nothing to play, so the fatal message shows.
        open(new Intent().putExtra("streamIndex", 4));
        assertEquals("Fila de reprodução indisponível. Volte ao catálogo.", shownText("Fila"));
    }

    @Test public void channelsMoveWithNoticesAtBothEnds() {
        String live = origin.url("/live/index.m3u8");
        openQueue(0, 0L, row(live, "A", "", "live"), row(live, "B", "", "live"));
        // Channel up at the first item stays put and shows the first-item notice.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Você está no primeiro item.", shownText("Você"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("● AO VIVO · B", shownText("● AO VIVO · B"));
        // On the last channel the next button is disabled while previous still works.
        assertFalse(shown(Button.class, "Próximo canal ▶").isEnabled());
        click("◀ Canal anterior");
        click("Próximo canal ▶");
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Você chegou ao último item.", shownText("Você"));
        // With the controls hidden, the D-pad changes channel.
        TestSupport.waitUntil(() -> shown(Button.class, "‹ Voltar") == null);
        // With the controls hidden, D-pad up goes back from B to A.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown(TextView.class, "● AO VIVO · A") != null);
    }

    @Test public void episodesMoveAndMoviesDoNot() {
        String film = origin.url("/film.mp3");
        openQueue(0, 0L, row(film, "E1", "", "episode"), row(film, "E2", "", "episode"));
        // Episodes step through the queue with the next-episode button.
        click("Próximo episódio ▶");
        assertEquals("E2", shownText("E2"));
        controller.pause().stop().destroy();

        openQueue(0, 0L, row(film, "Filme", "", "movie"), row(film, "Outro", "", "movie"));
        // Movies ignore channel keys, have no next button and show no edge notice.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("Filme", shownText("Filme"));
        assertNull(shown(Button.class, "Próximo"));
        assertNull(shownText("Você"));
    }

    @Test public void seekButtonsTimelineAndClock() {
        openQueue(0, 20_000L, row(origin.url("/film.mp3"), "Filme", "", "movie"));
        waitForReady();
        // 20 s − 10 s leaves 10 s, and + 30 s then gives 40 s.
        click("−10 s");
        assertNear(10_000L, player().getCurrentPosition());
        click("+30 s");
        assertNear(40_000L, player().getCurrentPosition());
        // The 69,984 ms duration shows as 1:09, with seconds truncated.
        assertEquals("0:40 / 1:09", shownText("0:4"));
        SeekBar timeline = shown(SeekBar.class, "");
        // The listener is read from the SeekBar's field by reflection and driven the way a drag
        // would drive it.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(timeline, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(timeline);
        // Progress 500 lands at half the duration, about 34,992 ms.
        timeline.setProgress(500);
        listener.onStopTrackingTouch(timeline);
        assertNear(DURATION / 2, player().getCurrentPosition());
        // Turned to portrait, the control rows fit the 540 px width less the 12 px margins.
        RuntimeEnvironment.setQualifiers("w540dp-h960dp");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(516, ((View) timeline.getParent()).getLayoutParams().width);
        assertEquals(516, ((View) shown(Button.class, "+30 s").getParent()).getLayoutParams().width);
    }

    @Test public void liveShowsTheNotSeekableNotice() {
        CountDownLatch playlist = new CountDownLatch(1);
        // The gate holds back the playlist reply until countDown.
        origin.gates.put("/live/index.m3u8", playlist);
        openQueue(0, 0L, row(origin.url("/live/index.m3u8"), "Canal 1", "", "live"));
        // Until the stream tells its window, the player cannot seek.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("Esta transmissão não permite avançar ou retroceder.", shownText("Esta transmissão"));
        // Released so the held request can finish before teardown.
        playlist.countDown();
    }

    @Test public void playPauseFollowsTheButtonAndMediaKeys() {
        openQueue(0, 0L, row(origin.url("/film.mp3"), "Filme", "", "movie"));
        TestSupport.waitUntil(() -> shown(Button.class, "Pausar") != null);
        click("Pausar");
        TestSupport.waitUntil(() -> shown(Button.class, "Reproduzir") != null);
        // Pausing clears playWhenReady, and the play, pause and toggle media keys then switch the
        // button label in turn.
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        TestSupport.waitUntil(() -> shown(Button.class, "Pausar") != null);
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        TestSupport.waitUntil(() -> shown(Button.class, "Reproduzir") != null);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TestSupport.waitUntil(() -> shown(Button.class, "Pausar") != null);
        assertTrue(player().isPlaying());
    }

    @Test public void trackPickersSayWhenTheMediumOffersNoChoice() {
        openQueue(0, 0L, row(origin.url("/film.mp3"), "Filme", "", "movie"));
        waitForReady();
        // The single-track MP3 offers no audio or subtitle choice, so each picker shows its notice
        // instead of a list.
        shown(Button.class, "Áudio").performClick();
        assertEquals("Esta mídia não oferece outra faixa de áudio.", shownText("Esta mídia"));
        shown(Button.class, "Legendas").performClick();
        assertEquals("Esta mídia não oferece legendas selecionáveis.", shownText("Esta mídia"));
    }

    /**
     * At 320 by 470 dp the track buttons give way to an options menu.
     */
    @Test @Config(qualifiers = "w320dp-h470dp")
    public void theCompactOptionsMenuOpensThePickers() {
        openQueue(0, 0L, row(origin.url("/film.mp3"), "Filme", "", "movie"));
        waitForReady();
        assertNull(shown(Button.class, "Áudio"));
        click("Opções");
        // Item 1 of the options dialog opens the subtitle picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Esta mídia não oferece legendas selecionáveis.", shownText("Esta mídia"));
    }

    @Test public void httpErrorsShowTheirMessagesAndRetryRestarts() {
        // fail makes each path answer with that status.
        origin.fail("/gone.mp3", 404).fail("/busy.mp3", 503);
        openQueue(0, 0L, row(origin.url("/gone.mp3"), "E1", "", "episode"), row(origin.url("/busy.mp3"), "E2", "", "episode"));
        TestSupport.waitUntil(() -> shown(TextView.class, "Media3") != null);
        // The message joins the player's error code with a text chosen by the HTTP status.
        assertEquals("Media3 2004: Conteúdo indisponível na origem (HTTP 404).", shownText("Media3"));
        click("Próximo episódio ▶");
        TestSupport.waitUntil(() -> shown(TextView.class, "Media3") != null);
        assertEquals("Media3 2004: Servidor de origem temporariamente indisponível (HTTP 503).", shownText("Media3"));
        // The path now serves the film, so retry reloads it and clears both the message and the
        // button.
        origin.serve("/busy.mp3", TestSupport.mp3(70));
        click("Tentar novamente");
        waitForReady();
        assertNull(shownText("Media3"));
        assertNull(shown(Button.class, "Tentar novamente"));
    }

    @Test public void liveAutoTsFallsBackOnceToHls() {
        // With the live_auto_ts hint, a failing .ts address is tried again as .m3u8 on the same
        // path. The origin does not serve that one either, so its 404 is what shows.
        openQueue(0, 0L, row(origin.url("/ch/1.ts"), "Canal 1", "live_auto_ts", "live"));
        TestSupport.waitUntil(() -> shown(TextView.class, "Media3") != null);
        assertEquals("Media3 2004: Conteúdo indisponível na origem (HTTP 404).", shownText("Media3"));
        assertTrue(origin.count("/ch/1.m3u8") > 0);
        assertEquals(origin.url("/ch/1.m3u8"), player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test public void anEndedEpisodeGoesOnAndBackReturnsTheHistory() throws Exception {
        String film = origin.url("/film.mp3");
        // Starting 68 s into a 69,984 ms episode, playback ends within about 2 s and moves on to
        // E2.
        openQueue(0, 68_000L, row(film, "E1", "", "episode"), row(film, "E2", "", "episode"));
        TestSupport.waitUntil(() -> shown(TextView.class, "E2") != null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        // Leaving by back after the queue moved on reports ended false and lastIndex 1, and the
        // history marks E1 done at position 0.
        assertFalse(data.getBooleanExtra("ended", true));
        assertEquals(1, data.getIntExtra("lastIndex", -1));
        assertEquals("[{\"i\":0,\"p\":0,\"d\":" + DURATION + ",\"done\":true}]", data.getStringExtra("playHistory"));
    }

    @Test public void aMovieThatEndsOrIsLeftReturnsItsResult() throws Exception {
        String film = origin.url("/film.mp3");
        openQueue(0, 68_000L, row(film, "Filme", "", "movie"));
        // A movie that plays to its end finishes the activity by itself.
        TestSupport.waitUntil(() -> activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        assertTrue(data.getBooleanExtra("ended", false));
        assertEquals("", data.getStringExtra("error"));
        assertEquals("[{\"i\":0,\"p\":0,\"d\":" + DURATION + ",\"done\":true}]", data.getStringExtra("playHistory"));
        controller.pause().stop().destroy();

        openQueue(0, 30_000L, row(film, "Filme", "", "movie"));
        waitForReady();
        activity.onBackPressed();
        data = shadowOf(activity).getResultIntent();
        // When the movie is left by back, the result carries the position, the exact duration and
        // a history row that is not done.
        assertNear(30_000L, data.getLongExtra("positionMs", 0));
        assertEquals(DURATION, data.getLongExtra("durationMs", 0));
        JSONObject row = new JSONArray(data.getStringExtra("playHistory")).getJSONObject(0);
        assertNear(30_000L, row.getLong("p"));
        assertFalse(row.getBoolean("done"));
        assertEquals(0, data.getIntExtra("lastIndex", -1));
    }

    /**
     * Uses local time, so the text matches the times the player shows.
     */
    private static String hhmm(long ms) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms)); }

    private static String xmltvTime(long ms) {
        // Writes UTC times with a +0000 offset, the form EpgClient parses.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /**
     * Times come in start and stop pairs, and pair n becomes title Pn with description Sobre Pn.
     */
    private static String xmltv(String channel, long... times) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<tv>\n");
        for (int i = 0; i < times.length; i += 2)
            xml.append("<programme start=\"").append(xmltvTime(times[i])).append("\" stop=\"").append(xmltvTime(times[i + 1]))
                    .append("\" channel=\"").append(channel).append("\"><title>P").append(i / 2).append("</title><desc>Sobre P")
                    .append(i / 2).append("</desc></programme>\n");
        return xml.append("</tv>\n").toString();
    }

    /**
     * NO_WRAP keeps the encoding on one line inside the JSON string.
     */
    private static String base64(String text) { return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP); }

    @Test public void anXmltvGuideShowsNowNextAndItsPanel() {
        // P1 runs from 30 min ago to 30 min ahead and P0 the hour after that, and the document
        // lists P0 first.
        long now = System.currentTimeMillis(), start = now - 1_800_000L, change = now + 1_800_000L;
        origin.serve("/guide.xml", xmltv("c1", change, change + 3_600_000L, start, change));
        String live = origin.url("/live/index.m3u8");
        openQueue(0, 0L, row(live, "Canal 1", "", "live", origin.url("/guide.xml"), "c1"));
        TestSupport.waitUntil(() -> shown(TextView.class, "AGORA") != null);
        // The now line shows P1 with its span, and the next line shows P0 followed by the guide
        // button.
        assertEquals("AGORA · " + hhmm(start) + "–" + hhmm(change) + " · P1", shownText("AGORA"));
        assertEquals("A seguir · " + hhmm(change) + " · P0   ▤ Guia", shownText("A seguir"));
        click("▤ Guia");
        assertEquals("● AGORA · " + hhmm(start) + "–" + hhmm(change) + "  P1\nSobre P1", shownText("● AGORA · "));
        // A row focused with the remote keeps its focus when the 30 s tick redraws the list.
        assertTrue(shown(TextView.class, hhmm(change) + "–").requestFocus());
        // Zeroing the last tick makes the next pass of the main looper redraw the guide list.
        ReflectionHelpers.setField(activity, "lastGuideTick", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(TextView.class, hhmm(change) + "–").isFocused());
        // Refresh downloads the guide again, so the origin counts a second request.
        click("↻");
        TestSupport.waitUntil(() -> shown(TextView.class, "Programação fornecida pela fonte") != null);
        assertEquals(2, origin.count("/guide.xml"));
    }

    @Test public void anXtreamGuideShowsDecodedTitlesAndAFailureItsMessage() {
        long now = System.currentTimeMillis() / 1000L;
        // Start and stop are Unix seconds ten minutes either side of now, and the title and
        // description are Base64.
        origin.serve("/player_api.php", "{\"epg_listings\":[{\"title\":\"" + base64("Notícias") + "\",\"description\":\""
                + base64("Edição da tarde") + "\",\"start_timestamp\":\"" + (now - 600) + "\",\"stop_timestamp\":\"" + (now + 600) + "\"}]}");
        String live = origin.url("/live/index.m3u8");
        // The first row carries only an Xtream URL, and the second an XMLTV URL that the origin
        // does not serve.
        openQueue(0, 0L, row(live, "Canal 1", "", "live", origin.url("/player_api.php?username=u&password=p&action=get_short_epg&stream_id=1")),
                row(live, "Canal 2", "", "live", origin.url("/missing.xml"), "c2"));
        TestSupport.waitUntil(() -> shown(TextView.class, "AGORA") != null);
        assertTrue(shownText("AGORA").endsWith(" · Notícias"));
        click("▤ Guia");
        assertTrue(shownText("● AGORA").endsWith("  Notícias\nEdição da tarde"));
        // Moving to the second channel's guide shows the failure message and removes the now line.
        click("›");
        TestSupport.waitUntil(() -> shown(TextView.class, "Não foi possível") != null);
        assertEquals("Não foi possível carregar o guia desta fonte. Verifique a conexão e o endereço EPG.", shownText("Não foi possível"));
        assertNull(shown(TextView.class, "AGORA"));
    }

    @Test public void aLateGuideForAnotherChannelIsDropped() {
        long now = System.currentTimeMillis();
        // Each guide holds one programme spanning now.
        origin.serve("/a.xml", xmltv("a", now - 60_000L, now + 60_000L)).serve("/b.xml", xmltv("b", now - 60_000L, now + 60_000L));
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        origin.gates.put("/a.xml", first);
        origin.gates.put("/b.xml", second);
        String live = origin.url("/live/index.m3u8");
        openQueue(0, 0L, row(live, "A", "", "live", origin.url("/a.xml"), "a"), row(live, "B", "", "live", origin.url("/b.xml"), "b"));
        // The guide request for A is held at its gate when the channel changes to B.
        TestSupport.waitUntil(() -> origin.count("/a.xml") == 1);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        first.countDown();
        TestSupport.waitUntil(() -> origin.count("/b.xml") == 1);
        // A's reply arrives after the switch and must not show.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(TextView.class, "AGORA"));
        // Only B's own guide brings up the now line.
        second.countDown();
        TestSupport.waitUntil(() -> shown(TextView.class, "AGORA") != null);
    }
}
