/*
 * Drives MainActivity under Robolectric through the JavaScript bridge it registers on its WebView,
 * and reads back the scripts it runs on the page as captured by TestSupport.ScriptLog. Each test
 * builds a fresh activity, and call invokes a bridge method by name, then drains the main looper
 * so posted work has run before the assertions. The tests cover the page served through the asset
 * loader, catalog fetches delivered in chunks and their error messages, launching
 * NativePlayerActivity for one item or a queue, returning its result to the page, the device
 * identity, the customer portal, remote keys and navigation rules.
 */
package com.priterel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ScriptLog.class)
public class MainActivityTest {
    /**
     * The activity loads this asset-loader address, and its WebViewClient answers requests for it.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * This is the object registered under PlayboxMedia, and its methods are reached only by
     * reflection in call.
     */
    private Object bridge;

    @Before public void start() {
        // Cleared first so that scripts logged by an earlier test cannot match here.
        TestSupport.ScriptLog.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("PlayboxMedia");
    }

    /**
     * PlaybackQueue is static, so a queue left by one test would otherwise reach the next.
     */
    @After public void stop() { PlaybackQueue.clear(); }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first public method with that name, so overloads are not told apart, and the
        // arguments must fit its parameter types for invoke.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                Object result = method.invoke(bridge, args);
                // Idling runs the tasks that bridge methods post to the main thread, so scripts
                // and launches already exist when the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static List<String> scripts(String function) {
        List<String> found = new ArrayList<>();
        // Keeps, in logging order, each script containing the name followed by an opening bracket.
        for (String script : TestSupport.ScriptLog.scripts) if (script.contains(function + "(")) found.add(script);
        return found;
    }

    /** The arguments of the call to function in a script, read as a JSON array. */
    private static JSONArray arguments(String script, String function) throws Exception {
        // Parses the text between the last call of function and the last closing bracket and
        // semicolon as a JSON array, so PlayboxAndroidKey("ArrowDown",40); gives ["ArrowDown",40].
        // The arguments must therefore be JSON literals.
        int open = script.lastIndexOf(function + "(") + function.length() + 1;
        return new JSONArray("[" + script.substring(open, script.lastIndexOf(");")) + "]");
    }

    private static WebResourceRequest request(String url) {
        // A bare main-frame GET without headers, which is enough for shouldInterceptRequest and
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void startLoadsThePageThroughTheAssetLoader() throws Exception {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("PlayBox", activity.getString(R.string.app_name));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        // The client serves the page address itself, as text/html whose script calls into the
        // bridge.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(PAGE));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("PlayboxMedia.fetchText"));
    }

    private List<JSONArray> fetch(TestSupport.Origin origin, String path, String id) throws Exception {
        call("fetchText", origin.url(path), id, 5000);
        // Polls until the latest chunk has true as its done flag, which the check spots as ,true,
        // in the script text.
        TestSupport.waitUntil(() -> {
            List<String> chunks = scripts("PlayboxNativeTextChunk");
            return !chunks.isEmpty() && chunks.get(chunks.size() - 1).contains(",true,");
        });
        List<JSONArray> chunks = new ArrayList<>();
        // Returns every chunk logged so far, so tests clear ScriptLog between fetches.
        for (String script : scripts("PlayboxNativeTextChunk")) chunks.add(arguments(script, "PlayboxNativeTextChunk"));
        return chunks;
    }

    @Test public void fetchTextSendsTheCatalogInChunks() throws Exception {
        try (TestSupport.Origin origin = new TestSupport.Origin()) {
            // The body is 60,000 two-byte characters, and chunks are cut by characters: 24,576 +
            // 24,576 + 10,848 = 60,000, with only the last one done.
            origin.serve("/list.m3u", "é".repeat(60_000));
            List<JSONArray> chunks = fetch(origin, "/list.m3u", "7");
            assertEquals(3, chunks.size());
            int[] sizes = { 24_576, 24_576, 10_848 };
            for (int i = 0; i < 3; i++) {
                // Each chunk carries the request id, its text, the done flag and an error that
                // stays empty on success.
                assertEquals("7", chunks.get(i).getString(0));
                assertEquals(sizes[i], chunks.get(i).getString(1).length());
                assertEquals(i == 2, chunks.get(i).getBoolean(2));
                assertEquals("", chunks.get(i).getString(3));
            }
            TestSupport.ScriptLog.scripts.clear();
            origin.serve("/empty.m3u", "");
            List<JSONArray> empty = fetch(origin, "/empty.m3u", "11");
            // An empty body still yields one final chunk with neither text nor error.
            assertEquals(1, empty.size());
            assertEquals("", empty.get(0).getString(1) + empty.get(0).getString(3));
        }
    }

    @Test public void fetchTextReportsFailures() throws Exception {
        try (TestSupport.Origin origin = new TestSupport.Origin()) {
            List<JSONArray> missing = fetch(origin, "/missing.m3u", "8");
            // A 404 ends in a single chunk with no text and the origin's status in the error.
            assertEquals(1, missing.size());
            assertEquals("", missing.get(0).getString(1));
            assertEquals("Origem retornou HTTP 404", missing.get(0).getString(3));

            TestSupport.ScriptLog.scripts.clear();
            // A body of 6 MiB plus one byte goes past the local cap and gets the generic failure
            // message instead of a status.
            origin.serve("/huge.m3u", "#".repeat(6 * 1024 * 1024 + 1));
            List<JSONArray> huge = fetch(origin, "/huge.m3u", "9");
            assertEquals(1, huge.size());
            assertEquals("Consulta direta falhou, expirou ou ultrapassou o limite local.", huge.get(0).getString(3));

            TestSupport.ScriptLog.scripts.clear();
            // Neither the id x1 nor an ftp address starts a fetch, so no chunk arrives and the
            // origin still counts only the first request.
            call("fetchText", origin.url("/missing.m3u"), "x1", 5000);
            call("fetchText", "ftp://127.0.0.1/list.m3u", "10", 5000);
            // A fixed wait, since there is no chunk to wait for.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scripts("PlayboxNativeTextChunk").isEmpty());
            assertEquals(1, origin.count("/missing.m3u"));
        }
    }

    @Test public void playOpensThePlayerOnceWhileItOpens() throws Exception {
        // The arguments are URL, title, VOD flag, resume point in seconds and hint. 12.5 s arrives
        // as 12,500 ms, and the item becomes entry 0 of PlaybackQueue as a movie.
        call("play", "http://127.0.0.1/film.mp4", "Filme", true, 12.5, "mp4");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NativePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("streamIndex", -1));
        assertEquals("http://127.0.0.1/film.mp4", intent.getStringExtra("streamUrl"));
        assertEquals("Filme", intent.getStringExtra("streamTitle"));
        assertEquals("mp4", intent.getStringExtra("streamHint"));
        assertTrue(intent.getBooleanExtra("streamVod", false));
        assertEquals(12_500L, intent.getLongExtra("streamResumeMs", 0));
        assertEquals("movie", PlaybackQueue.get(0).kind);

        // Before the player has returned a result, a second play starts nothing.
        call("play", "http://127.0.0.1/other.mp4", "Outro", true, 0.0, "mp4");
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void playQueueOpensAtTheIndexOrReportsAnInvalidQueue() throws Exception {
        // Index 3 lies outside a one-row queue, so nothing launches and the page gets one
        // PlayboxBridgeError call.
        call("playQueue", "[[\"http://127.0.0.1/a.ts\",\"A\",\"ts\",\"live\",\"\"]]", 3, 0.0, "cover");
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, scripts("PlayboxBridgeError").size());

        // Rows are URL, title, hint, kind and key. The index and the 30 s resume reach the intent,
        // and the cover mode arrives as streamFit false.
        call("playQueue", "[[\"http://127.0.0.1/1.mp4\",\"E1\",\"mp4\",\"episode\",\"k1\"],"
                + "[\"http://127.0.0.1/2.mp4\",\"E2\",\"mp4\",\"episode\",\"k2\"]]", 1, 30.0, "cover");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("streamIndex", -1));
        assertEquals(30_000L, intent.getLongExtra("streamResumeMs", 0));
        assertFalse(intent.getBooleanExtra("streamFit", true));
        assertEquals("E2", PlaybackQueue.get(1).title);
    }

    @Test public void thePlayersResultReachesThePageOnceOnResume() throws Exception {
        call("play", "http://127.0.0.1/film.mp4", "Filme", true, 0.0, "mp4");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("positionMs", 61_000L).putExtra("durationMs", 120_000L)
                .putExtra("ended", false).putExtra("error", "")
                .putExtra("playHistory", "[{\"i\":0,\"p\":61000,\"d\":120000,\"done\":false}]")
                .putExtra("lastIndex", 0);
        // The result arrives while the activity is paused. It must reach the page on the first
        // resume and not again on the next one.
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
        controller.pause().resume();
        List<String> delivered = scripts("PlayboxNativeResult");
        assertEquals(1, delivered.size());
        // The arguments are position, duration and the ended flag, then playHistory as a JSON
        // string at 4 and lastIndex at 5.
        JSONArray args = arguments(delivered.get(0), "PlayboxNativeResult");
        assertEquals(61_000L, args.getLong(0));
        assertEquals(120_000L, args.getLong(1));
        assertFalse(args.getBoolean(2));
        assertEquals(61_000L, new JSONArray(args.getString(4)).getJSONObject(0).getLong("p"));
        assertEquals(0, args.getInt(5));

        // Once the result is in, play can launch the player again.
        call("play", "http://127.0.0.1/next.mp4", "Outro", true, 0.0, "mp4");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test public void deviceIdentityHashesAndroidId() throws Exception {
        // The expected identity is android_ followed by the first 16 bytes, as 32 hex digits, of
        // SHA-256 over the prefixed Android ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("playbox-device-v1|abc123".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder("android_");
        for (int i = 0; i < 16; i++) expected.append(String.format("%02x", digest[i]));
        assertEquals(expected.toString(), call("deviceIdentity"));

        // Without an Android ID the identity is empty, and the page is asked once to refresh its
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", call("deviceIdentity"));
        assertEquals(1, scripts("PlayboxRefreshDevice").size());
    }

    @Test public void customerPortalOpensEachTabOrShowsAToast() throws Exception {
        // Tab 3 opens the same route as tab 0.
        String[] routes = { "meus-dispositivos", "planos", "perfis", "meus-dispositivos" };
        for (int tab = 0; tab < routes.length; tab++) {
            call("openCustomerPortal", tab);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://portal.example/licenca#" + routes[tab], intent.getDataString());
        }
        // Robolectric now fails startActivity when no activity can handle the intent, so the
        // portal falls back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("openCustomerPortal", 1);
        assertEquals("Abra Minha licença no navegador.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void remoteKeysReachThePage() throws Exception {
        // A handled key returns true and reaches the page as a key name with its browser key code,
        // and fast forward maps to ArrowRight.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        // Back goes to the page as Escape instead of closing the activity.
        activity.onBackPressed();
        // An unmapped key returns false and sends nothing, which leaves three scripts.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        List<String> keys = scripts("PlayboxAndroidKey");
        assertEquals(3, keys.size());
        assertEquals("[\"ArrowDown\",40]", arguments(keys.get(0), "PlayboxAndroidKey").toString());
        assertEquals("[\"ArrowRight\",39]", arguments(keys.get(1), "PlayboxAndroidKey").toString());
        assertEquals("[\"Escape\",27]", arguments(keys.get(2), "PlayboxAndroidKey").toString());
        assertFalse(activity.isFinishing());
    }

    @Test public void navigationExitsOrKeepsOtherHostsOut() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load its own page, and true keeps another host out of it without
        // finishing the activity.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/index.html#x")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        assertFalse(activity.isFinishing());
        // The exit address finishes the activity once the main looper has run the posted task.
        assertTrue(client.shouldOverrideUrlLoading(web, request("playbox://exit")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
