/*
 * Hosts a full-screen WebView that shows a page bundled in the app's assets, served over an https
 * asset origin, and links that page to native code both ways. The page calls the "PlayboxMedia"
 * bridge to fetch remote text, read a device id, open a portal link or start NativePlayerActivity.
 * Native code answers by evaluating JavaScript that calls a window hook only when the page has
 * defined it. Catalog fetches run on a small thread pool and stream back in chunks. Player
 * launches keep their entries in PlaybackQueue and are held back by playerOpening until
 * onActivityResult, whose result waits in pendingNativeResult until onResume.
 */
package com.priterel.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Its host is the one routeNavigation lets the WebView open, and the asset loader serves its
     * /assets/ paths from the APK.
     */
    private static final String LOCAL_URL = "https://appassets.androidplatform.net/assets/index.html";
    private WebView web;
    /**
     * Request code that marks native player results; onActivityResult ignores every other code.
     */
    private static final int NATIVE_PLAYER_REQUEST = 2113;
    /**
     * Size cap passed to CatalogHttpClient.read for one catalog body, 6,291,456 bytes.
     */
    private static final int MAX_CATALOG_BYTES = 6 * 1024 * 1024;
    /**
     * Set on the UI thread when a player launch starts and cleared only in onActivityResult, so
     * play or playQueue calls that arrive in between are dropped.
     */
    private boolean playerOpening = false;
    /**
     * Script built in onActivityResult, run once and then set back to null in onResume.
     */
    private String pendingNativeResult = null;
    /**
     * At most three fetches run at the same time; further ones wait in the pool's queue until a
     * thread is free.
     */
    private final ExecutorService catalogNetwork = Executors.newFixedThreadPool(3);

    /**
     * Runs on a pool thread, reads the whole body first, then sends it to the page in slices of up
     * to 24,576 chars under one requestId, with last true only on the final slice. For example,
     * 50,000 chars go out as 0–24,576, 24,576–49,152 and 49,152–50,000. On any exception the page
     * gets one empty final chunk carrying an error text.
     */
    private void fetchCatalog(String url, String requestId, int timeoutMs) {
        try {
            String body = CatalogHttpClient.read(url, timeoutMs, MAX_CATALOG_BYTES);
            int offset = 0;
            // An empty body still goes out as one empty final chunk.
            do {
                // Clamped to the body length, so the final slice is shorter and end never runs
                // past the string.
                int end = Math.min(body.length(), offset + 24_576);
                // Never split a surrogate pair across two chunks.
                if (end < body.length() && Character.isHighSurrogate(body.charAt(end - 1))) end--;
                boolean last = end == body.length();
                sendNativeChunk(requestId, body.substring(offset, end), last, "");
                offset = end;
            } while (offset < body.length());
        } catch (Exception error) {
            String message = error.getMessage();
            // matches() must cover the whole message, so "HTTP 404" gets the status text while
            // "HTTP 404 Not Found" falls to the generic message.
            if (message != null && message.matches("HTTP [0-9]{3}")) {
                sendNativeChunk(requestId, "", true, "Origem retornou " + message);
                return;
            }
            sendNativeChunk(requestId,
                    "", true, "Consulta direta falhou, expirou ou ultrapassou o limite local.");
        }
    }

    /**
     * May be called from any thread: the script is built on the caller's thread and only its
     * evaluation is posted to the UI thread. JSONObject.quote turns each string into an escaped
     * JavaScript string literal, so chunk text cannot break the call.
     */
    private void sendNativeChunk(String requestId, String chunk,
            boolean last, String error) {
        StringBuilder script = new StringBuilder();
        script.append("if(window.PlayboxNativeTextChunk)");
        script.append("window.PlayboxNativeTextChunk(");
        script.append(JSONObject.quote(requestId));
        script.append(',');
        script.append(JSONObject.quote(chunk));
        script.append(',').append(last).append(',');
        script.append(JSONObject.quote(error));
        script.append(");");
        String javascript = script.toString();
        // web is checked when the task runs, because the activity may have been destroyed after
        // the chunk was posted.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(javascript, null); });
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersive();
        // Maps /assets/ paths on the default asset domain to files in the APK's assets folder.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        web = new WebView(this);
        web.setBackgroundColor(0xFF0F141C);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content access stay off, so the page reaches local files only through the asset
        // loader.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // The page is https, so this blocks any http subresource it tries to load.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Bridge methods run on a WebView background thread, not the UI thread, which is why those
        // that touch the UI or activity state post to runOnUiThread.
        web.addJavascriptInterface(new MediaBridge(), "PlayboxMedia");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClientCompat() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs it does not serve, and the WebView then loads
                // them normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return routeNavigation(request.getUrl());
            }

            // Older overload for WebView versions that pass a String; it takes the same route as
            // the request-based overload.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return routeNavigation(Uri.parse(url));
            }
        });
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        // Runs after the bridge and clients are set, so the first page load already has both.
        web.loadUrl(LOCAL_URL);
        web.requestFocus();
    }


    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != NATIVE_PLAYER_REQUEST) return;
        // Cleared before the web check so a later launch is not blocked even if the WebView is
        // gone.
        playerOpening = false;
        if (web == null) return;
        // When data is null the result falls back to 0, 0, false, "", "[]" and -1.
        long position = data == null ? 0 : data.getLongExtra(
                NativePlayerActivity.RESULT_POSITION_MS, 0);
        long duration = data == null ? 0 : data.getLongExtra(
                NativePlayerActivity.RESULT_DURATION_MS, 0);
        boolean ended = data != null && data.getBooleanExtra(
                NativePlayerActivity.RESULT_ENDED, false);
        String error = data == null ? "" : data.getStringExtra(
                NativePlayerActivity.RESULT_ERROR);
        String history = data == null ? "[]" : data.getStringExtra(
                NativePlayerActivity.RESULT_HISTORY);
        int lastIndex = data == null ? -1
                    : data.getIntExtra(NativePlayerActivity.RESULT_LAST_INDEX, -1);
        // Delivered in onResume, once the page is active again.
        pendingNativeResult = "if(window.PlayboxNativeResult)window.PlayboxNativeResult("
            +position+","+duration+","+ended+","+JSONObject.quote(error==null?"":error)
            +","+JSONObject.quote(history==null?"[]":history)+","+lastIndex+");";
        // Each return from the player empties the queue, so the next launch must supply a new one.
        PlaybackQueue.clear();
    }

    private boolean routeNavigation(Uri uri) {
        if ("playbox".equals(uri.getScheme()) && "exit".equals(uri.getHost())) {
            runOnUiThread(this::finish);
            return true;
        }
        return !"appassets.androidplatform.net".equals(uri.getHost());
    }

    private void enterImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Immersive mode is applied again each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersive();
    }

    /**
     * A mapped key is consumed and not passed on, so Back does not close the activity here.
     * MEDIA_PLAY_PAUSE and SPACE both send " " but with codes 179 and 32, so the page can tell
     * them apart.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (web == null) return super.onKeyDown(keyCode, event);
        // Maps remote keys to the DOM key name and keyCode the page expects.
        String key = null; int code = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: key = "ArrowUp"; code = 38; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "ArrowDown"; code = 40; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "ArrowLeft"; code = 37; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "ArrowRight"; code = 39; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: key = "Enter"; code = 13; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: key = " "; code = 179; break;
            case KeyEvent.KEYCODE_SPACE: key = " "; code = 32; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: key = "Play"; code = 415; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: key = "Pause"; code = 19; break;
            case KeyEvent.KEYCODE_BACK: key = "Escape"; code = 27; break;
        }
        if (key != null) {
            web.evaluateJavascript("if(window.PlayboxAndroidKey)window.PlayboxAndroidKey(" + JSONObject.quote(key) + "," + code + ");", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onBackPressed() {
        if (web != null) web.evaluateJavascript("if(window.PlayboxAndroidKey)window.PlayboxAndroidKey('Escape',27);", null);
        else super.onBackPressed();
    }

    @Override public void onPause() { if (web != null) web.onPause(); super.onPause(); }
    /**
     * The device hook runs on every resume, before any pending player result.
     */
    @Override public void onResume() { super.onResume(); if (web != null) {
        web.onResume();
        web.evaluateJavascript("if(window.PlayboxRefreshDevice)window.PlayboxRefreshDevice()", null);
        // The field is cleared before evaluation so the same result is never delivered twice.
        if(pendingNativeResult!=null){String result=pendingNativeResult;pendingNativeResult=null;web.evaluateJavascript(result,null);}
    } }
    @Override public void onDestroy() {
        // shutdownNow interrupts running fetches, and web is set to null below, so late chunks are
        // skipped.
        catalogNetwork.shutdownNow();
        PlaybackQueue.clear();
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }

    private final class MediaBridge {
        @JavascriptInterface public void openCustomerPortal(int tabIndex) {
            // Tab 1 and tab 2 pick their own routes; any other value, including 0 or negative,
            // opens the devices route.
            String route = tabIndex == 1 ? "planos" : tabIndex == 2 ? "perfis" : "meus-dispositivos";
            Uri uri = Uri.parse("https://portal.example/licenca#" + route);
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (ActivityNotFoundException unavailable) {
                    Toast.makeText(MainActivity.this,
                            "Abra Minha licença no navegador.", Toast.LENGTH_LONG).show();
                }
            });
        }

        // Stable per-device id: first 16 bytes of a salted SHA-256 of ANDROID_ID, hex encoded.
        @JavascriptInterface public String deviceIdentity() {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Without an ANDROID_ID the page gets an empty string.
            if (androidId == null || androidId.isEmpty()) return "";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(("playbox-device-v1|" + androidId)
                    .getBytes(StandardCharsets.UTF_8));
                StringBuilder out = new StringBuilder("android_");
                char[] hex = "0123456789abcdef".toCharArray();
                // Each byte becomes two lowercase hex digits, high nibble first, giving 32 digits
                // after the prefix. For example, byte -89 masks to 167, which gives 10 and 7, so
                // it becomes "a7".
                for (int i = 0; i < 16; i++) out.append(hex[(bytes[i] & 255) >>> 4])
                    .append(hex[bytes[i] & 15]);
                return out.toString();
            } catch (NoSuchAlgorithmException unavailable) {
                return "";
            }
        }

        @JavascriptInterface public void fetchText(String url, String transferId, int timeoutMs) {
            // A bad id or URL is dropped without any reply, so the page gets no chunk for that
            // transferId.
            if (transferId == null || !transferId.matches("[0-9]{1,12}") || url == null
                    || url.length()>8192
                    || (!url.startsWith("https://") && !url.startsWith("http://")))
                return;
            // Timeout is kept within 3,000–45,000 ms: 500 becomes 3,000 and 60,000 becomes 45,000.
            int timeout = Math.max(3000, Math.min(timeoutMs, 45000));
            catalogNetwork.execute(() -> fetchCatalog(url, transferId, timeout));
        }

        @JavascriptInterface public void play(String url, String title, boolean movie,
                double resumeSeconds, String hint) {
            // The checks run on the UI thread, the same thread that clears playerOpening, so the
            // flag is only read and written there.
            runOnUiThread(() -> {
                if (playerOpening || url == null || url.length() > 8192
                        || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
                // Wraps the item as a one-entry queue; if PlaybackQueue rejects it, nothing is
                // launched.
                if (!PlaybackQueue.single(url, title == null?"":title, movie,
                        hint==null?"":hint)) return;
                playerOpening=true;
                Intent intent = new Intent(MainActivity.this, NativePlayerActivity.class);
                // Index 0 because the queue built by single has exactly one entry.
                intent.putExtra(NativePlayerActivity.EXTRA_INDEX, 0);
                intent.putExtra(NativePlayerActivity.EXTRA_URL, url);
            intent.putExtra(NativePlayerActivity.EXTRA_TITLE, title == null ? "" : title);
            intent.putExtra(NativePlayerActivity.EXTRA_HINT, hint == null ? "" : hint);
            intent.putExtra(NativePlayerActivity.EXTRA_VOD, movie);
                intent.putExtra(NativePlayerActivity.EXTRA_RESUME_MS,
                        (long) (Math.max(0, resumeSeconds) * 1000));
                startActivityForResult(intent, NATIVE_PLAYER_REQUEST);
            });
        }

        @JavascriptInterface public void playQueue(String queueJson, int index,
                double resumeSeconds, String fitMode) {
            runOnUiThread(() -> {
                if (playerOpening) return;
                // replace checks both the JSON and the index; on failure the page gets the error
                // hook and the flag stays false.
                if (!PlaybackQueue.replace(queueJson, index)) {
                    if (web != null) web.evaluateJavascript("if(window.PlayboxBridgeError)window.PlayboxBridgeError('Fila de reprodução inválida');",null);
                    return;
                }
                playerOpening=true;
                Intent intent = new Intent(MainActivity.this, NativePlayerActivity.class);
                // Only the index, resume point and fit flag go in the intent; the entries stay in
                // PlaybackQueue.
                intent.putExtra(NativePlayerActivity.EXTRA_INDEX, index);
                intent.putExtra(NativePlayerActivity.EXTRA_RESUME_MS,
                        (long) (Math.max(0, Math.min(resumeSeconds, 345_600)) * 1000));
                // Fit is true for any fitMode other than exactly "cover", including null.
                intent.putExtra(NativePlayerActivity.EXTRA_FIT, !"cover".equals(fitMode));
                startActivityForResult(intent, NATIVE_PLAYER_REQUEST);
            });
        }
    }
}
