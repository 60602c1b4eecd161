/*
 * Full-screen Media3 player that plays items from PlaybackQueue, starting at the intent's index,
 * and builds its whole UI in code: a top bar, a bottom transport bar, a message with retry, and a
 * guide panel. Overlay bars auto-hide after 3.8 s unless a drag, an error or the open guide keeps
 * them up. That rule hangs on the shared changingSeek, errorMessage and guideOpen fields. Live
 * channels load an EPG on a one-thread worker whose results are matched to the current channel by
 * a generation counter. VOD progress is kept per queue index and sent back as the activity result
 * on exit. onCreate must build the views before the player, because the player listener and the
 * per-second progressTick redraw them.
 */
package com.priterel.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlayerActivity extends Activity {

    /**
     * Intent extras read in onCreate: the queue index, resume position and fit flag, plus a URL,
     * title, VOD flag and hint used only when the queue has no entry at that index.
     */
    public static final String EXTRA_URL = "streamUrl";
    public static final String EXTRA_TITLE = "streamTitle";
    public static final String EXTRA_VOD = "streamVod";
    public static final String EXTRA_HINT = "streamHint";
    public static final String EXTRA_RESUME_MS = "streamResumeMs";
    public static final String EXTRA_INDEX = "streamIndex";
    public static final String EXTRA_FIT = "streamFit";
    /**
     * Keys of the result Intent built in returnToCatalog; the history value is a JSON array string
     * of the rows kept in progress.
     */
    public static final String RESULT_POSITION_MS = "positionMs";
    public static final String RESULT_DURATION_MS = "durationMs";
    public static final String RESULT_ENDED = "ended";
    public static final String RESULT_ERROR = "error";
    public static final String RESULT_HISTORY = "playHistory";
    public static final String RESULT_LAST_INDEX = "lastIndex";

    private PlayerView view;
    private ExoPlayer player;
    private LinearLayout top;
    private LinearLayout bottom;
    private Button guideButton;
    private Button audioButton;
    private Button subtitleButton;
    private Button optionsButton;
    private Button playButton;
    private Button previousButton;
    private Button nextButton;
    private Button rewindButton;
    private Button forwardButton;
    private SeekBar timeline;
    private TextView clock;
    private TextView titleView;
    private LinearLayout seekRow;
    private LinearLayout epgSummary;
    private TextView epgNow;
    private TextView epgNext;
    private ProgressBar epgProgress;
    private TextView message;
    private Button retryButton;
    private FrameLayout guidePanel;
    private LinearLayout guideSheet;
    private LinearLayout guideRows;
    private TextView guideTitle;
    private TextView guideStatus;
    /**
     * True while the guide panel is shown; setControlsVisible also keeps both bars visible while
     * it is set.
     */
    private boolean guideOpen = false;
    /**
     * Incremented for every guide request and in onDestroy; a loaded guide is applied only if its
     * captured generation still matches, so late results for an earlier channel are dropped.
     */
    private int guideGeneration = 0;
    /**
     * One worker thread with a one-slot queue: while a load is running and another is waiting, a
     * new request discards the waiting one, so at most one EPG load stays queued behind the active
     * one.
     */
    private final ExecutorService epgWorker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Programmes of the channel now shown; reset to empty at each request and replaced only on the
     * UI thread.
     */
    private List<EpgClient.Programme> currentGuide = Collections.emptyList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Progress rows keyed by queue index, kept in first-insertion order; putting an index again
     * replaces its row without moving it.
     */
    private final Map<Integer, JSONObject> progress = new LinkedHashMap<>();
    /**
     * Wall-clock time of the last guide refresh in progressTick; the initial 0 makes the first
     * tick refresh.
     */
    private long lastGuideTick = 0L;

    /**
     * Queue position of the item now playing; remember, the listener and the redraw methods all
     * read the entry through it.
     */
    private int index;
    /**
     * Set when the queue ends on an item that does not chain onward; returned as RESULT_ENDED and
     * makes the final remember mark the row done.
     */
    private boolean finished = false;
    /**
     * True while the timeline is being dragged, so redrawProgress leaves the thumb alone and the
     * bars stay visible.
     */
    private boolean changingSeek = false;
    private boolean controlsVisible = true;
    /**
     * Non-empty while an error is shown: it blocks info messages and the auto-hide, and is
     * returned as RESULT_ERROR.
     */
    private String errorMessage = "";
    /**
     * fallbackUrl holds the HLS form of a live .ts URL, tried at most once per item in
     * onPlayerError; startEntry resets both fields.
     */
    private boolean fallbackAttempted = false;
    private String fallbackUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole playback session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enterImmersive();
        // When the requested index has no queue entry, the legacy extras go to
        // PlaybackQueue.single. If it returns false, only a plain message is shown and no player
        // is created, which is why later methods check player and views for null.
        index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        if (PlaybackQueue.get(index) == null) {
            if (!PlaybackQueue.single(
                getIntent().getStringExtra(EXTRA_URL),
                getIntent().getStringExtra(EXTRA_TITLE),
                getIntent().getBooleanExtra(EXTRA_VOD, false),
                getIntent().getStringExtra(EXTRA_HINT))) {
                showFatalMessage();
                return;
            }
            // After single succeeds, playback starts at index 0.
            index = 0;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        view = new PlayerView(this);
        // The built-in controller is off; the custom bars below are shown by tapping the video
        // instead.
        view.setUseController(false);
        view.setKeepContentOnPlayerReset(false);
        // EXTRA_FIT defaults to true, which fits the whole frame; false zooms to fill the screen
        // and crops the edges.
        view.setResizeMode(getIntent().getBooleanExtra(EXTRA_FIT, true)
            ? AspectRatioFrameLayout.RESIZE_MODE_FIT
            : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                showControls(3800);
            }
        });

        top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setBackgroundColor(0xE5111A29);
        top.setPadding(dp(10), dp(7), dp(12), dp(7));
        Button back = button("‹ Voltar", new Runnable() {
            @Override
            public void run() {
                returnToCatalog();
            }
        });
        top.addView(back);
        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16f);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(15), 0, dp(8), 0);
        top.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        guideButton = button("▤ Guia", new Runnable() {
            @Override
            public void run() {
                toggleGuide();
            }
        });
        guideButton.setContentDescription("Abrir guia de programação do canal");
        top.addView(guideButton);
        audioButton = button("Áudio", new Runnable() { public void run() { pickTrack(C.TRACK_TYPE_AUDIO); } });
        subtitleButton = button("Legendas", new Runnable() { public void run() { pickTrack(C.TRACK_TYPE_TEXT); } });
        optionsButton = button("Opções", new Runnable() {
            public void run() { showTracksMenu(); }
        });
        top.addView(audioButton);
        top.addView(subtitleButton);
        top.addView(optionsButton);
        // Compact screens hide the separate Áudio and Legendas buttons and show the single Opções
        // menu instead.
        arrangeTopActions();
        FrameLayout.LayoutParams topLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        root.addView(top, topLayout);

        bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0xE5111A29);
        bottom.setPadding(dp(12), dp(8), dp(12), dp(12));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        previousButton = button("◀ Anterior", new Runnable() { public void run() { move(-1); } });
        rewindButton = button("−10 s", new Runnable() { public void run() { seek(-10000L); } });
        // The initial label reads as pause because startEntry calls play; onIsPlayingChanged keeps
        // it in sync afterwards.
        playButton = button(isCompactLayout() ? "Ⅱ" : "Pausar", new Runnable() { public void run() { togglePlay(); } });
        forwardButton = button("+30 s", new Runnable() { public void run() { seek(30000L); } });
        nextButton = button("Próximo ▶", new Runnable() { public void run() { move(1); } });
        // Below 480 dp wide, short symbol labels replace the text labels; content descriptions
        // keep the full spoken names.
        if (isCompactLayout()) {
            previousButton.setText("◀");
            previousButton.setContentDescription("Canal ou episódio anterior");
            rewindButton.setText("−10");
            rewindButton.setContentDescription("Retroceder 10 segundos");
            forwardButton.setText("+30");
            forwardButton.setContentDescription("Avançar 30 segundos");
            nextButton.setText("▶");
            nextButton.setContentDescription("Próximo canal ou episódio");
        }
        addTransportButton(buttons, previousButton);
        addTransportButton(buttons, rewindButton);
        addTransportButton(buttons, playButton);
        addTransportButton(buttons, forwardButton);
        addTransportButton(buttons, nextButton);
        // All three rows of the bottom bar share this width; onConfigurationChanged recomputes it
        // and applies it to each child.
        int controlsWidth = controlsWidth();
        bottom.addView(buttons, new LinearLayout.LayoutParams(controlsWidth, dp(68)));

        epgSummary = new LinearLayout(this);
        epgSummary.setOrientation(LinearLayout.VERTICAL);
        epgSummary.setPadding(dp(7), dp(3), dp(7), dp(8));
        epgSummary.setVisibility(View.GONE);
        epgNow = guideSummaryText(14, Color.WHITE);
        epgNext = guideSummaryText(12, 0xFFB4C3D4);
        epgProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Programme progress is measured in thousandths, matching the calculation in
        // redrawGuideSummary.
        epgProgress.setMax(1000);
        epgProgress.setProgressTintList(ColorStateList.valueOf(0xFFF6C65B));
        epgProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3B4F63));
        epgSummary.addView(epgNow);
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(3));
        epgSummary.addView(epgProgress, progressLayout);
        epgSummary.addView(epgNext);
        epgSummary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View ignored) { toggleGuide(); }
        });
        // Inserted at position 0 so the now/next strip sits above the transport buttons.
        bottom.addView(epgSummary, 0, new LinearLayout.LayoutParams(controlsWidth, WRAP_CONTENT));

        seekRow = new LinearLayout(this);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        clock = new TextView(this);
        clock.setTextColor(0xFFC5D2E4);
        clock.setTextSize(15f);
        // Placeholder only; redrawProgress replaces this text on every tick.
        clock.setText("AO VIVO");
        seekRow.addView(clock);
        timeline = new SeekBar(this);
        // The timeline works in thousandths of the item's duration, both when drawn and when
        // seeking.
        timeline.setMax(1000);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress is applied only on release, so dragging does not issue a seek for every
            // step.
            public void onProgressChanged(SeekBar seek, int value, boolean user) { }
            public void onStartTrackingTouch(SeekBar seek) {
                changingSeek = true;
                // Cancels any pending auto-hide so the bars stay up during the drag.
                handler.removeCallbacks(hideControls);
            }
            public void onStopTrackingTouch(SeekBar seek) {
                if (player != null && player.isCurrentMediaItemSeekable()) {
                    long duration = player.getDuration();
                    if (duration != C.TIME_UNSET && duration > 0L) {
                        // Maps the thumb to a time: progress 250 on a 3,600,000 ms item seeks to
                        // 900,000 ms. An unknown or zero duration leaves the position unchanged.
                        player.seekTo(duration * seek.getProgress() / 1000L);
                    }
                }
                // Cleared before the hide timer is re-armed; while it stays true,
                // setControlsVisible refuses to hide the bars.
                changingSeek = false;
                showControls(3800);
            }
        });
        seekRow.addView(timeline, new LinearLayout.LayoutParams(0, dp(37), 1f));
        bottom.addView(seekRow, new LinearLayout.LayoutParams(controlsWidth, dp(50)));
        FrameLayout.LayoutParams bottomLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(bottom, bottomLayout);

        message = new TextView(this);
        message.setBackgroundColor(0xEB142333);
        message.setTextColor(Color.WHITE);
        message.setTextSize(14f);
        message.setPadding(dp(17), dp(12), dp(17), dp(12));
        message.setVisibility(View.GONE);
        FrameLayout.LayoutParams messageLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        messageLayout.setMargins(dp(24), 0, dp(24), 0);
        root.addView(message, messageLayout);
        retryButton = button("Tentar novamente", new Runnable() { public void run() { retry(); } });
        FrameLayout.LayoutParams retryLayout = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        // Placed 105 dp below the centre so it sits under the centred message; shown only by
        // showError.
        retryLayout.topMargin = dp(105);
        root.addView(retryButton, retryLayout);
        retryButton.setVisibility(View.GONE);

        // Added after both bars, so the guide panel draws on top of the video and the controls.
        createGuidePanel(root);
        setContentView(root);

        // Created only after every view exists, because the listener and startEntry update those
        // views at once.
        player = new ExoPlayer.Builder(this).build();
        view.setPlayer(player);
        // The player was built on the main thread, so these callbacks run there and can touch
        // views directly.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Ready clears any buffering text; info does nothing while an error is shown, so
                // buffering cannot cover an error.
                if (state == Player.STATE_READY) clearMessage();
                else if (state == Player.STATE_BUFFERING) info("Carregando transmissão…");
                else if (state == Player.STATE_ENDED) {
                    // Records the finished VOD item as done, with position 0, before moving on.
                    remember(true);
                    PlaybackQueue.Entry completed = PlaybackQueue.get(index);
                    // Episodes chain to the next queue item from its start. Any other kind, or the
                    // last item, ends the activity with finished set.
                    if (completed != null && completed.isEpisode() && index + 1 < PlaybackQueue.size()) {
                        startEntry(index + 1, 0L);
                    } else {
                        finished = true;
                        returnToCatalog();
                    }
                }
                redrawProgress();
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                playButton.setText(isCompactLayout()
                    ? (playing ? "Ⅱ" : "▶")
                    : (playing ? "Pausar" : "Reproduzir"));
                playButton.setContentDescription(playing ? "Pausar" : "Reproduzir");
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                updateTrackButtons();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A failure with one of these codes retries once with the HLS form of the same
                // URL, keeping the same index. Other errors, or a failure of the fallback itself,
                // fall through to the error message.
                if (!fallbackAttempted && fallbackUrl != null && (
                    error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)) {
                    fallbackAttempted = true;
                    info("Transmissão TS indisponível. Tentando HLS da mesma fonte…");
                    player.setMediaItem(new MediaItem.Builder()
                        .setUri(fallbackUrl)
                        .setMimeType("application/x-mpegURL")
                        .build());
                    player.prepare();
                    player.play();
                    return;
                }
                // Status 0 means no HTTP response code was found in the cause chain, which selects
                // the generic text.
                int status = findHttpStatus(error);
                String specific;
                if (status == 401 || status == 403) {
                    specific = "Acesso recusado pela origem (HTTP " + status + ").";
                } else if (status == 404) {
                    specific = "Conteúdo indisponível na origem (HTTP 404).";
                } else if (status == 416) {
                    specific = "Esta origem não aceitou a busca temporal (HTTP 416).";
                } else if (status == 429) {
                    specific = "Limite de requisições atingido (HTTP 429).";
                } else if (status >= 500) {
                    specific = "Servidor de origem temporariamente indisponível (HTTP " + status + ").";
                } else {
                    specific = "Falha na reprodução. Verifique a conexão e a fonte.";
                }
                // The stored text stays until retry or the next startEntry clears it, holding the
                // bars visible and the message on screen.
                errorMessage = "Media3 " + error.errorCode + ": " + specific;
                showError(errorMessage);
            }
        });

        // The resume position applies only to VOD items; startEntry ignores it for live channels.
        startEntry(index, getIntent().getLongExtra(EXTRA_RESUME_MS, 0L));
        // Starts the once-per-second progress loop.
        handler.post(progressTick);
    }

    /**
     * Posted by showControls; setControlsVisible may still keep the bars up while seeking, in
     * error, or with the guide open.
     */
    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() { setControlsVisible(false); }
    };

    /**
     * Runs on the main thread each second. It redraws time and seek state, saves a partial
     * progress row, and refreshes the guide once per 30 s bucket. It stops rescheduling once the
     * player is released or the activity is finishing.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (player == null || isFinishing()) return;
            redrawProgress();
            remember(false);
            long now = System.currentTimeMillis();
            // Compares 30-second buckets rather than elapsed time. A last tick at 59,000 ms and a
            // tick at 61,000 ms fall in buckets 1 and 2, so the guide refreshes after only 2 s.
            if (now / 30000L != lastGuideTick / 30000L) {
                lastGuideTick = now;
                redrawGuideSummary();
                if (guideOpen) redrawGuideList();
            }
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds a styled button whose click runs the action and then re-arms the 3.8 s auto-hide, so
     * any press keeps the controls up a while longer.
     */
    private Button button(String text, final Runnable action) {
        Button result = new Button(this);
        result.setAllCaps(false);
        result.setText(text);
        result.setTextColor(0xFFFFD071);
        result.setTextSize(16f);
        // Buttons keep a usable TV/touch size even with short labels.
        result.setMinWidth(dp(48));
        result.setMinimumWidth(dp(48));
        result.setMinHeight(dp(56));
        result.setMinimumHeight(dp(56));
        result.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF203048);
        background.setStroke(dp(1), 0xFF536B88);
        background.setCornerRadius(dp(12));
        result.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55F7C65A), background, null));
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                action.run();
                showControls(3800);
            }
        });
        return result;
    }

    private boolean isCompactLayout() {
        // Reads the current configuration width in dp, so after a rotation the same call gives the
        // new answer.
        return getResources().getConfiguration().screenWidthDp < 480;
    }

    /**
     * The control rows are at most 760 dp wide and keep a 12 dp margin on each side on narrower
     * screens.
     */
    private int controlsWidth() {
        // At density 2 on a 1080 px wide screen: min(1080 − 48, 1520) = 1032 px.
        return Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(760));
    }

    /**
     * Equal weights split the row evenly among visible buttons; a GONE button takes no share.
     */
    private void addTransportButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
        layout.setMargins(dp(4), 0, dp(4), 0);
        parent.addView(button, layout);
    }

    /**
     * Switches playback to a queue item and resets all per-item state. Callers are the first
     * start, navigation, auto-advance after an episode, and retry.
     */
    private void startEntry(int targetIndex, long resumeMs) {
        PlaybackQueue.Entry entry = PlaybackQueue.get(targetIndex);
        // An index with no entry shows an error with retry; nothing else changes.
        if (entry == null) {
            showError("Não foi possível abrir o item da fila.");
            return;
        }
        // Saves the outgoing item's position before index changes. It is skipped when that row is
        // already done, so the row written at STATE_ENDED is not replaced by a partial one. It is
        // also skipped on a retry of the same index.
        if (player != null && targetIndex != index && !isCurrentCompleted()) remember(false);
        index = targetIndex;
        finished = false;
        errorMessage = "";
        fallbackAttempted = false;
        fallbackUrl = null;
        // Live titles get a live prefix; an empty VOD title falls back to the app name shown here.
        titleView.setText(entry.isLive() ? "● AO VIVO · " + entry.title : (entry.title.isEmpty() ? "PlayBox" : entry.title));
        guideButton.setVisibility(entry.isLive() ? View.VISIBLE : View.GONE);
        // Non-live items close the guide; requestGuide then clears the previous channel's
        // programmes in either case.
        if (!entry.isLive()) closeGuide();
        requestGuide(entry);

        // Only for the auto-TS hint with an http(s) URL whose path ends in .ts, with an optional
        // query. A path ending in /1.ts?k=v gives /1.m3u8?k=v as the fallback.
        if ("live_auto_ts".equals(entry.hint) && entry.url.matches("(?i)^https?://.*\\.ts(?:\\?.*)?$")) {
            fallbackUrl = entry.url.replaceFirst("(?i)\\.ts(?=\\?|$)", ".m3u8");
        }

        MediaItem.Builder item = new MediaItem.Builder()
            .setUri(entry.url)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(entry.title).build());
        // An explicit MIME type from the hint selects the HLS, TS or MP4 handling; with any other
        // hint Media3 infers the type from the URI.
        if ("hls".equals(entry.hint)) item.setMimeType("application/x-mpegURL");
        else if ("ts".equals(entry.hint) || "live_auto_ts".equals(entry.hint)) item.setMimeType("video/mp2t");
        else if ("mp4".equals(entry.hint)) item.setMimeType("video/mp4");
        player.setMediaItem(item.build());
        player.prepare();
        // The resume seek follows prepare and applies only to VOD items with a positive position.
        if (entry.isVod() && resumeMs > 0L) player.seekTo(resumeMs);
        player.play();
        clearMessage();
        updateNavigation();
        showControls(3800);
    }

    /**
     * Steps through the queue by direction. Movies never navigate; an out-of-range target only
     * shows a boundary message.
     */
    private void move(int direction) {
        PlaybackQueue.Entry current = PlaybackQueue.get(index);
        if (current == null || current.kind.equals("movie")) return;
        int target = index + direction;
        if (target < 0 || target >= PlaybackQueue.size()) {
            info(direction > 0 ? "Você chegou ao último item." : "Você está no primeiro item.");
            return;
        }
        // The new item starts from 0; a stored position is not reapplied when navigating.
        startEntry(target, 0L);
    }

    /**
     * Sets transport labels, visibility and enablement for the current item and layout; it also
     * runs after rotation.
     */
    private void updateNavigation() {
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        if (entry == null) return;
        // Previous and next apply only to live channels and episodes.
        boolean navigable = entry.isLive() || entry.isEpisode();
        if (isCompactLayout()) {
            previousButton.setText("◀");
            nextButton.setText("▶");
            rewindButton.setText("−10");
            forwardButton.setText("+30");
        } else {
            previousButton.setText(entry.isLive() ? "◀ Canal anterior" : "◀ Episódio anterior");
            nextButton.setText(entry.isLive() ? "Próximo canal ▶" : "Próximo episódio ▶");
            rewindButton.setText("−10 s");
            forwardButton.setText("+30 s");
        }
        previousButton.setVisibility(navigable ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(navigable ? View.VISIBLE : View.GONE);
        // Each is enabled only when a neighbour exists: previous is off at index 0, next is off at
        // the last index.
        previousButton.setEnabled(navigable && index > 0);
        nextButton.setEnabled(navigable && index < PlaybackQueue.size() - 1);
        // Live items hide the seek buttons and the whole timeline row.
        rewindButton.setVisibility(entry.isLive() ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(entry.isLive() ? View.GONE : View.VISIBLE);
        timeline.setVisibility(entry.isLive() ? View.GONE : View.VISIBLE);
        seekRow.setVisibility(entry.isLive() ? View.GONE : View.VISIBLE);
        updateTrackButtons();
        redrawProgress();
    }

    /**
     * Redraws the clock, the seek enablement and the timeline thumb from the player; called each
     * tick, on state changes and after seeks.
     */
    private void redrawProgress() {
        if (player == null || clock == null) return;
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        // Seeking needs a VOD entry and a seekable media item, so live items always disable the
        // seek controls here.
        boolean seekable = entry != null && entry.isVod() && player.isCurrentMediaItemSeekable();
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        boolean known = duration != C.TIME_UNSET && duration > 0L;
        if (entry != null && entry.isLive()) {
            clock.setText("● AO VIVO · " + entry.title);
        } else {
            clock.setText(known ? time(position) + " / " + time(duration) : "Aguardando duração do vídeo");
        }
        rewindButton.setEnabled(seekable);
        forwardButton.setEnabled(seekable);
        timeline.setEnabled(seekable && known);
        // Position in thousandths, clamped to 0–1000: 900,000 ms of 3,600,000 ms gives 250.
        // Skipped during a drag so the thumb stays under the finger.
        if (!changingSeek && known) timeline.setProgress((int) Math.min(1000L, Math.max(0L, position * 1000L / duration)));
    }

    /**
     * Moves by delta ms, clamped to 0 and, when known, to the duration. From 5 s, a −10 s step
     * seeks to 0.
     */
    private void seek(long delta) {
        if (player == null || !player.isCurrentMediaItemSeekable()) {
            info("Esta transmissão não permite avançar ou retroceder.");
            return;
        }
        long duration = player.getDuration();
        long position = Math.max(0L, player.getCurrentPosition() + delta);
        if (duration > 0L && duration != C.TIME_UNSET) position = Math.min(position, duration);
        player.seekTo(position);
        redrawProgress();
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else player.play();
    }

    /**
     * errorMessage is cleared first, because info and the auto-hide stay blocked while it is set;
     * the same item then restarts from its start.
     */
    private void retry() {
        if (player == null) return;
        errorMessage = "";
        clearMessage();
        startEntry(index, 0L);
    }

    /**
     * True when the current index already has a row marked done.
     */
    private boolean isCurrentCompleted() {
        JSONObject row = progress.get(index);
        return row != null && row.optBoolean("done", false);
    }

    /**
     * Stores a progress row for the current VOD item. Unknown durations and items under 60 s are
     * skipped, as are partial positions under 20 s. A completed item stores position 0 with done
     * set. For example, 25 min into a 45 min item stores p=1,500,000 and d=2,700,000.
     */
    private void remember(boolean completed) {
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        if (player == null || entry == null || !entry.isVod()) return;
        long duration = player.getDuration();
        long position = Math.max(0L, player.getCurrentPosition());
        if (duration == C.TIME_UNSET || duration < 60000L || (!completed && position < 20000L)) return;
        JSONObject row = new JSONObject();
        try {
            row.put("i", index);
            row.put("p", completed ? 0L : position);
            row.put("d", duration);
            row.put("done", completed);
            // Replaces any earlier row for this index.
            progress.put(index, row);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Lists the supported tracks of one type in a dialog and applies the choice as a track
     * override. labels, groups and indexes are parallel lists. Entry 0 is a placeholder meaning
     * automatic audio or subtitles off.
     */
    private void pickTrack(final int trackType) {
        if (player == null) return;
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Tracks.Group> groups = new ArrayList<>();
        final ArrayList<Integer> indexes = new ArrayList<>();
        if (trackType == C.TRACK_TYPE_TEXT) {
            labels.add("Desativar legendas");
            groups.add(null);
            indexes.add(-1);
        } else {
            labels.add("Áudio automático");
            groups.add(null);
            indexes.add(-1);
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                if (!group.isTrackSupported(trackIndex)) continue;
                Format format = group.getTrackFormat(trackIndex);
                // Label preference is the format label, then its language, then a 1-based track
                // number.
                labels.add(!TextUtils.isEmpty(format.label) ? format.label : (!TextUtils.isEmpty(format.language) ? format.language : "Faixa " + (trackIndex + 1)));
                groups.add(group);
                indexes.add(trackIndex);
            }
        }
        // Only the placeholder is left, so there is no selectable track of this type.
        if (labels.size() == 1) {
            info(trackType == C.TRACK_TYPE_TEXT ? "Esta mídia não oferece legendas selecionáveis." : "Esta mídia não oferece outra faixa de áudio.");
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(trackType == C.TRACK_TYPE_TEXT ? "Legendas" : "Áudio")
            .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (player == null) return;
                    TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
                    // Earlier overrides of this type are dropped first, so at most one applies.
                    params.clearOverridesOfType(trackType);
                    // Choice 0 disables text tracks, or re-enables audio with automatic selection.
                    if (which == 0) params.setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT);
                    else {
                        params.setTrackTypeDisabled(trackType, false);
                        // which indexes the same position in all three lists, so the group and
                        // track number match the chosen label.
                        params.setOverrideForType(new TrackSelectionOverride(groups.get(which).getMediaTrackGroup(), indexes.get(which)));
                    }
                    player.setTrackSelectionParameters(params.build());
                    showControls(3800);
                }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Enables Áudio and Legendas only when at least one supported track of that type exists; runs
     * on track changes and after navigation.
     */
    private void updateTrackButtons() {
        if (player == null || audioButton == null) return;
        boolean hasAudio = false;
        boolean hasSubtitle = false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                if (group.getType() == C.TRACK_TYPE_AUDIO) hasAudio = true;
                if (group.getType() == C.TRACK_TYPE_TEXT) hasSubtitle = true;
            }
        }
        audioButton.setEnabled(hasAudio);
        subtitleButton.setEnabled(hasSubtitle);
    }

    private TextView guideSummaryText(int size, int color) {
        TextView result = new TextView(this);
        result.setTextColor(color);
        result.setTextSize(size);
        result.setMaxLines(1);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setPadding(dp(2), dp(4), dp(2), dp(4));
        return result;
    }

    /**
     * Chooses between the two separate track buttons and the single Opções menu by layout width;
     * the guard covers a call before the buttons exist.
     */
    private void arrangeTopActions() {
        if (audioButton == null) return;
        boolean compact = isCompactLayout();
        audioButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        subtitleButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        optionsButton.setVisibility(compact ? View.VISIBLE : View.GONE);
    }

    /**
     * Menu used on compact screens; each of its two choices opens pickTrack for that track type.
     */
    private void showTracksMenu() {
        new AlertDialog.Builder(this)
            .setTitle("Áudio e legendas")
            .setItems(new String[] { "Selecionar áudio", "Selecionar legendas" }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pickTrack(which == 0 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT);
                }
            })
            .setNegativeButton("Fechar", null)
            .show();
    }

    private TextView guideLabel(String text, int size, int color) {
        TextView result = new TextView(this);
        result.setText(text);
        result.setTextSize(size);
        result.setTextColor(color);
        result.setPadding(dp(9), dp(8), dp(9), dp(8));
        return result;
    }

    /**
     * Builds the hidden guide overlay: a header with the title and previous, next, refresh and
     * close buttons, a status line, and a scrolling list that redrawGuideList fills.
     */
    private void createGuidePanel(FrameLayout root) {
        guidePanel = new FrameLayout(this);
        guidePanel.setVisibility(View.GONE);
        // Focusable so D-pad focus has a target when the list has no rows.
        guidePanel.setFocusable(true);
        guidePanel.setFocusableInTouchMode(true);
        guideSheet = new LinearLayout(this);
        guideSheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xF2162538);
        panel.setStroke(dp(1), 0xFF4A5E72);
        panel.setCornerRadius(dp(16));
        guideSheet.setBackground(panel);
        guideSheet.setPadding(dp(8), dp(8), dp(8), dp(8));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        guideTitle = guideLabel("Guia de programação", 17, Color.WHITE);
        guideTitle.setSingleLine(true);
        guideTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(guideTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        Button previous = button("‹", new Runnable() { public void run() { move(-1); } });
        previous.setContentDescription("Canal anterior");
        Button next = button("›", new Runnable() { public void run() { move(1); } });
        next.setContentDescription("Próximo canal");
        Button refresh = button("↻", new Runnable() { public void run() { refreshGuide(); } });
        refresh.setContentDescription("Atualizar programação");
        Button close = button("✕", new Runnable() { public void run() { closeGuide(); } });
        close.setContentDescription("Fechar guia");
        for (Button item : new Button[] { previous, next, refresh, close }) {
            item.setMinWidth(dp(48));
            item.setMinimumWidth(dp(48));
            item.setPadding(dp(5), dp(4), dp(5), dp(4));
            header.addView(item, new LinearLayout.LayoutParams(dp(51), dp(52)));
        }
        guideSheet.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        guideStatus = guideLabel("Carregando programação…", 13, 0xFFBFCCDA);
        guideSheet.addView(guideStatus, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        guideRows = new LinearLayout(this);
        guideRows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(guideRows, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The scroller takes the sheet's remaining height below the header and status.
        guideSheet.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        guidePanel.addView(guideSheet, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(guidePanel);
        positionGuidePanel();
    }

    /**
     * Portrait gives a near-full-width sheet raised from the bottom edge; landscape gives a side
     * panel at the right edge. Both have minimums of 220×160 dp. At density 2 on a 1080×2000 px
     * portrait screen, the panel is 1044 px wide and min(780, 960) = 780 px high.
     */
    private void positionGuidePanel() {
        if (guidePanel == null) return;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        boolean portrait = screenHeight >= screenWidth;
        int panelWidth = portrait ? (screenWidth - dp(18)) : Math.min(dp(420), (int) (screenWidth * 0.42));
        int panelHeight = portrait ? Math.min(dp(390), (int) (screenHeight * 0.48)) : Math.min(dp(430), screenHeight - dp(128));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            Math.max(dp(220), panelWidth),
            Math.max(dp(160), panelHeight),
            portrait ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL | Gravity.END);
        if (portrait) {
            layout.bottomMargin = dp(165);
        } else {
            layout.rightMargin = dp(10);
            layout.topMargin = dp(55);
            layout.bottomMargin = dp(80);
        }
        guidePanel.setLayoutParams(layout);
    }

    /**
     * Refits the layout when the configuration changes without a restart: the panel position, top
     * actions, navigation labels, and the width of each bottom row.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        positionGuidePanel();
        arrangeTopActions();
        updateNavigation();
        // bottom is null when onCreate stopped at the fatal message, leaving nothing to resize.
        if (bottom == null) return;
        int controlsWidth = controlsWidth();
        for (int i = 0; i < bottom.getChildCount(); i++) bottom.getChildAt(i).getLayoutParams().width = controlsWidth;
        bottom.requestLayout();
    }

    /**
     * Calls EpgClient.invalidate for the entry's EPG URL, then requests the guide again; ignored
     * for non-live items.
     */
    private void refreshGuide() {
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        if (entry != null && entry.isLive()) {
            EpgClient.invalidate(entry.epgUrl);
            requestGuide(entry);
        }
    }

    /**
     * Opens or closes the guide for live items only. Opening keeps the bars up with no auto-hide
     * and moves focus to the first row, or to the panel when there are no rows.
     */
    private void toggleGuide() {
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        if (entry == null || !entry.isLive()) return;
        if (guideOpen) {
            closeGuide();
            return;
        }
        guideOpen = true;
        guidePanel.setVisibility(View.VISIBLE);
        redrawGuideList();
        showControls(0);
        if (guideRows.getChildCount() > 0) guideRows.getChildAt(0).requestFocus();
        else guidePanel.requestFocus();
    }

    /**
     * Restores the 3.8 s auto-hide that guideOpen had suspended.
     */
    private void closeGuide() {
        guideOpen = false;
        if (guidePanel != null) guidePanel.setVisibility(View.GONE);
        showControls(3800);
    }

    private static String clockTime(long millis) {
        // Local wall-clock HH:mm in the device's default locale and time zone; a new formatter is
        // made on each call.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Starts loading the guide for an entry on the worker and applies the result on the UI thread
     * if the channel is still current. The old programmes and summary are cleared at once.
     */
    private void requestGuide(final PlaybackQueue.Entry entry) {
        // Each request takes a new generation, which the result carries back for comparison.
        final int generation = ++guideGeneration;
        currentGuide = Collections.emptyList();
        redrawGuideSummary();
        // No load happens for non-live items or an empty EPG URL. An XMLTV-style URL also needs a
        // channel id; a short-EPG URL does not.
        if (entry == null || !entry.isLive() || entry.epgUrl.isEmpty() ||
            (entry.epgId.isEmpty() && !entry.epgUrl.contains("action=get_short_epg"))) {
            if (guideStatus != null) guideStatus.setText("Esta fonte não informou um guia para este canal.");
            redrawGuideList();
            return;
        }
        if (guideStatus != null) guideStatus.setText("Carregando programação…");
        redrawGuideList();
        final String url = entry.epgUrl;
        final String epgId = entry.epgId;
        // URL, id and the id set are read on the UI thread before the worker starts.
        final Set<String> liveIds = PlaybackQueue.epgIds(url, index);
        epgWorker.execute(new Runnable() {
            public void run() {
                List<EpgClient.Programme> loaded = Collections.emptyList();
                String error = "Não foi possível carregar o guia desta fonte. Verifique a conexão e o endereço EPG.";
                try {
                    // Short-EPG URLs use loadXtream; any other URL loads XMLTV for the channel id
                    // and the ids taken from the queue.
                    loaded = url.contains("action=get_short_epg")
                        ? EpgClient.loadXtream(url)
                        : EpgClient.loadXmltv(url, epgId, liveIds);
                    error = "";
                } catch (Exception ignored) { }
                final List<EpgClient.Programme> programmes = loaded;
                final String status = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Ignore results for a channel that is no longer shown.
                        if (isFinishing() || generation != guideGeneration) return;
                        currentGuide = programmes;
                        if (guideStatus != null) {
                            guideStatus.setText(status.isEmpty() ? (programmes.isEmpty()
                                ? "Sem programação disponível para este canal."
                                : "Programação fornecida pela fonte") : status);
                        }
                        redrawGuideSummary();
                        redrawGuideList();
                    }
                });
            }
        });
    }

    /**
     * Shows the now/next strip only for live items that have a guide with a current or upcoming
     * programme.
     */
    private void redrawGuideSummary() {
        if (epgSummary == null) return;
        PlaybackQueue.Entry entry = PlaybackQueue.get(index);
        if (entry == null || !entry.isLive() || currentGuide.isEmpty()) {
            epgSummary.setVisibility(View.GONE);
            return;
        }
        long now = System.currentTimeMillis();
        EpgClient.Programme current = EpgClient.playingNow(currentGuide, now);
        EpgClient.Programme next = EpgClient.comingNext(currentGuide, now);
        if (current == null && next == null) {
            epgSummary.setVisibility(View.GONE);
            return;
        }
        epgSummary.setVisibility(View.VISIBLE);
        // Without a current programme, the first line shows the next one instead.
        epgNow.setText(current == null
            ? "A seguir · " + clockTime(next.startMs) + " · " + next.title
            : "AGORA · " + clockTime(current.startMs) + "–" + clockTime(current.stopMs) + " · " + current.title);
        epgNext.setText(next == null
            ? "Toque para abrir a programação"
            : "A seguir · " + clockTime(next.startMs) + " · " + next.title + "   ▤ Guia");
        epgProgress.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current != null) {
            // A minimum of 1 ms avoids division by zero. A 20:00–21:00 programme at 20:15 fills
            // 250 of 1000.
            long duration = Math.max(1L, current.stopMs - current.startMs);
            epgProgress.setProgress((int) Math.min(1000L, Math.max(0L, (now - current.startMs) * 1000L / duration)));
        }
    }

    /**
     * Rebuilds every row, but only while the guide is open.
     */
    private void redrawGuideList() {
        if (!guideOpen || guideRows == null) return;
        // The row that has focus keeps it through a redraw; otherwise the first row takes it.
        int focusedRow = Math.max(0, guideRows.indexOfChild(guideRows.getFocusedChild()));
        guideRows.removeAllViews();
        PlaybackQueue.Entry current = PlaybackQueue.get(index);
        guideTitle.setText(current == null ? "Guia de programação" : "Guia · " + current.title);
        // With no programmes only the title changes; guideStatus already explains why.
        if (currentGuide.isEmpty()) return;
        long now = System.currentTimeMillis();
        int rendered = 0;
        for (EpgClient.Programme programme : currentGuide) {
            // Skips programmes that ended more than an hour before now.
            if (programme.stopMs < now - 60L * 60L * 1000L) continue;
            // At most 60 rows are rendered; the 61st match stops the loop.
            if (++rendered > 60) break;
            // Active means started and not yet ended; the stop instant itself counts as ended.
            boolean active = programme.startMs <= now && programme.stopMs > now;
            String text = (active ? "● AGORA · " : "") + clockTime(programme.startMs) + "–" +
                clockTime(programme.stopMs) + "  " + programme.title +
                (programme.description.isEmpty() ? "" : "\n" + programme.description);
            TextView row = guideLabel(text, 14, active ? 0xFFFFD071 : 0xFFE4ECF2);
            row.setMaxLines(3);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setFocusable(true);
            row.setBackgroundColor(active ? 0xFF26394C : 0xFF172536);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowLayout.setMargins(0, 0, 0, dp(4));
            guideRows.addView(row, rowLayout);
        }
        // The saved focus index is clamped to the new row count.
        if (guideRows.getChildCount() > 0) guideRows.getChildAt(Math.min(focusedRow, guideRows.getChildCount() - 1)).requestFocus();
    }

    /**
     * Shows a status line without retry; ignored while an error is shown, so it cannot replace the
     * error.
     */
    private void info(String text) {
        if (message == null || !errorMessage.isEmpty()) return;
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Hides the message and retry but leaves errorMessage untouched.
     */
    private void clearMessage() {
        if (message == null) return;
        message.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Stores the error, shows it with retry and keeps the bars up with no auto-hide.
     */
    private void showError(String text) {
        errorMessage = text;
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        showControls(0);
    }

    /**
     * Shows the bars and restarts the hide timer; 0, or an active error, means no timer is set.
     */
    private void showControls(int autoHideMs) {
        setControlsVisible(true);
        handler.removeCallbacks(hideControls);
        if (autoHideMs > 0 && errorMessage.isEmpty()) handler.postDelayed(hideControls, autoHideMs);
    }

    private void setControlsVisible(boolean visible) {
        // The bars stay visible whatever is requested while seeking, in error or with the guide
        // open; onKeyDown reads the result.
        controlsVisible = visible || changingSeek || !errorMessage.isEmpty() || guideOpen;
        if (top != null) top.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        if (bottom != null) bottom.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Formats ms as m:ss, or h:mm:ss from one hour up: 65,000 gives 1:05 and 3,725,000 gives
     * 1:02:05. Negative values show 0:00.
     */
    private static String time(long value) {
        long totalSeconds = Math.max(0L, value / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return minutes >= 60L
            ? (minutes / 60L) + ":" + String.format(Locale.US, "%02d", minutes % 60L) + ":" + String.format(Locale.US, "%02d", seconds)
            : minutes + ":" + String.format(Locale.US, "%02d", seconds);
    }

    /**
     * Checks at most 12 links of the cause chain for an invalid HTTP response and returns its
     * code, or 0 when none is found.
     */
    private static int findHttpStatus(Throwable error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < 12; depth++, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
        }
        return 0;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded: at density 2.625, 12 dp gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the status and navigation bars with sticky immersive flags; onWindowFocusChanged
     * reapplies them whenever the window regains focus.
     */
    private void enterImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersive();
    }

    /**
     * Maps TV remote and media keys onto playback, navigation and the guide. Keys it does not
     * handle go to the default handling. Before the player exists, every key goes there.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (player == null) return super.onKeyDown(keyCode, event);
        // With the bars hidden, center or enter only reveals them; with the bars shown, the
        // focused control handles the key.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (!controlsVisible) {
                showControls(3800);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_INFO) {
            toggleGuide();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlay(); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { move(1); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { move(-1); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-10000L); showControls(3800); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(30000L); showControls(3800); return true; }
        // With the bars hidden, arrows act directly. Live items change channel, up or left going
        // back and down or right going forward. Other items seek with left or right, while up or
        // down only reveal the controls.
        if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            PlaybackQueue.Entry entry = PlaybackQueue.get(index);
            if (entry != null && entry.isLive()) {
                move(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                seek(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10000L : 30000L);
            }
            showControls(3800);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open guide; only a further back returns to the catalog.
        if (guideOpen) closeGuide();
        else returnToCatalog();
    }

    /**
     * Saves the last progress, packs the history and current position into the result and
     * finishes. The isFinishing guard stops a second call from building another result.
     */
    private void returnToCatalog() {
        if (isFinishing()) return;
        // finished is true only after the queue ended, so the last row is then marked done;
        // otherwise a partial row is saved.
        remember(finished);
        JSONArray history = new JSONArray();
        for (JSONObject row : progress.values()) history.put(row);
        // Position and duration are those of the current index, which RESULT_LAST_INDEX names.
        long position = player == null ? 0L : Math.max(0L, player.getCurrentPosition());
        long duration = player == null ? 0L : player.getDuration();
        // An unknown or negative duration is reported as 0.
        if (duration == C.TIME_UNSET || duration < 0L) duration = 0L;
        Intent result = new Intent();
        result.putExtra(RESULT_POSITION_MS, position);
        result.putExtra(RESULT_DURATION_MS, duration);
        result.putExtra(RESULT_ENDED, finished);
        result.putExtra(RESULT_HISTORY, history.toString());
        result.putExtra(RESULT_LAST_INDEX, index);
        result.putExtra(RESULT_ERROR, errorMessage);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showFatalMessage() {
        TextView text = new TextView(this);
        text.setText("Fila de reprodução indisponível. Volte ao catálogo.");
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.BLACK);
        setContentView(text);
    }

    @Override
    protected void onStop() {
        // Pauses while not visible; the player stays alive until onDestroy.
        if (player != null) player.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bumping guideGeneration drops any EPG result still in flight. shutdownNow stops the
        // worker, and clearing the handler ends progressTick before the player is released.
        guideGeneration++;
        epgWorker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if (view != null) view.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
