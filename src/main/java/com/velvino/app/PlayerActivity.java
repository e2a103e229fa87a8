/*
 * Full-screen playback screen built on Media3 ExoPlayer for both live channels and on-demand
 * titles. onCreate reads the intent extras, then either adopts a parked player or builds a new one
 * and starts the stream. Every url is first resolved off the main thread by a redirect-following
 * HEAD request. The result comes back on the main thread through callbacks that discard it when a
 * later zap has bumped zapGeneration. Player listeners drive recovery: live streams retry with
 * growing delays and may swap an .m3u8 url for its .ts variant, remembered per channel, while
 * on-demand streams reconnect at the last position up to a limit. Keys zap channels or accumulate
 * seeks, a side panel lists channels or one season's episodes, and an EPG overlay shows now/next
 * parsed from XMLTV.
 */
package com.velvino.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cast.CastHelper;
import app.channels.AudioDecoderMemory;
import app.channels.AudioSinkMonitor;
import app.channels.ChannelAdapter;
import app.channels.ChannelItem;
import app.channels.ChannelSelectedHandler;
import app.channels.EnqueueTimeUpdater;
import app.channels.ExtractorsFactoryWrapper;
import app.channels.FocusRunnable;
import app.channels.FullscreenResumeRunnable;
import app.channels.PlayerActionRunnable;
import app.channels.PlayerUiRunnable;
import app.channels.PlayerUiUpdater;
import app.channels.PlayerWatchdogRunnable;
import app.channels.ReopenStreamRunnable;
import app.channels.RetryPlaybackTask;
import app.channels.RetryRunnable;
import app.channels.SelectOptionClickListener;
import app.channels.SelectionHandler;
import app.channels.SoftwareFallbackRendererFactory;
import app.channels.StaleResolutionFilter;
import app.channels.StreamFormatMemory;
import app.channels.ThresholdBuffer;
import app.channels.UrlResolvedHandler;
import app.channels.VideoFrameCounter;
import app.channels.VodReconnectScheduler;
import app.channels.XtreamRetryPolicy;
import app.player.bridge.SwitchRunnable;
import app.tasks.TypedTask;

import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fullscreen player. Opened by launchNativePlayer (ChannelDispatcher) and cast_play
 * (CastLaunchRunnable), driven by the remote_control channel while it is in front
 * (activeInstance). Live TV may take over the inline player that PlayerHandoff parked.
 */
public final class PlayerActivity extends Activity {

    /**
     * Log tag shared by this activity and its inner listener classes.
     */
    private static final String TAG = "PlayerActivity";

    /** The PlayerActivity in front, or null. */
    public static PlayerActivity activeInstance;

    /** Live retries before the channel is reported as not playable. */
    public static final int MAX_RETRIES = 10;
    /** VOD reconnects before the title is given up. */
    public static final int MAX_VOD_RECONNECTS = 5;

    // ── Intent extras ────────────────────────────────────────────────────
    /** URL asked for (intent video_url, or the channel picked while zapping). */
    public String contentUrl;
    /** URL now handed to the player (after resolution or the .ts switch). */
    public String currentStreamUrl;
    /**
     * Title shown in the info bar and EPG overlay; replaced on each zap and by the next episode's
     * title when episodes advance.
     */
    public String mediaTitle;
    /**
     * Applied as the preferred text language each time buildPlayer creates a player; null or empty
     * leaves the player's default.
     */
    public String preferredSubtitleLanguage;
    /**
     * readExtras overrides this with the language remembered under audioMemoryKey, so a per-title
     * choice beats the global preference.
     */
    public String preferredAudioLanguage;
    /** Start position in ms. */
    public long startPosition;
    /**
     * Kept equal to currentChannelId by playChannel and playNextEpisode.
     */
    public String streamId;
    public String contentType;
    /**
     * Key under which selectAudioTrack stores the chosen audio language; when null or empty,
     * choices are neither stored nor read back.
     */
    public String audioMemoryKey;
    /**
     * Selects the live branch (zapping, retries, .ts switch, EPG, hand-off) or the on-demand
     * branch (seek keys, reconnects, episodes) throughout the class.
     */
    public boolean isLiveTv;
    public String channelLogo;
    /**
     * Index into channelItems; zap wraps it modulo the list size, and the info bar shows it plus
     * one.
     */
    public int currentChannelIndex;
    /**
     * Rebuilt on every readExtras from channel_list; zap and the channel panel read from it.
     */
    public ArrayList<ChannelItem> channelItems = new ArrayList<>();
    /**
     * Advanced by playNextEpisode to the episode after the one it starts, or null when none
     * follows.
     */
    public String nextEpisodeUrl;
    public String nextEpisodeTitle;
    public String nextEpisodeStreamId;
    /**
     * Every episode in intent order; buildSeasonTabs filters it by season, and playNextEpisode
     * looks up the current one by id to find its successor.
     */
    public ArrayList<ChannelItem> channelEpisodeItems = new ArrayList<>();
    /** Resume position (ms) of each episode, by its id. */
    public final HashMap<String, Long> episodeStartPositions = new HashMap<>();
    /**
     * When true, an on-demand stream that ends moves straight to nextEpisodeUrl.
     */
    public boolean autoplayNextEpisode;
    /**
     * Base of the EPG request; epgUrl appends the current stream id as a query parameter.
     */
    public String epgBaseUrl;
    public String noEpgText;
    public String epgNowLabel;
    public String epgNextLabel;
    /**
     * The subtitle fields are read by applySubtitleStyle; a font size of 0 keeps the view's
     * default size.
     */
    public int subtitleTextColor = Color.WHITE;
    public int subtitleBackgroundColor = Color.TRANSPARENT;
    public int subtitleOutlineColor = Color.BLACK;
    /**
     * Interpreted in sp units by applySubtitleStyle.
     */
    public double subtitleFontSize;
    public double subtitleOutlineWidth;
    /**
     * Optional bundle of display strings that label and getLocalizedString prefer over their
     * fallbacks when present and non-empty.
     */
    public Bundle uiLabels;

    // ── Player ───────────────────────────────────────────────────────────
    public ExoPlayer player;
    /**
     * Shows whichever player is current; every new or adopted player is set on it.
     */
    public PlayerView playerView;
    /**
     * Created once and shared by every player of this activity; releasePlayer removes it from the
     * outgoing player.
     */
    public Player.Listener playerListener;
    public AnalyticsListener analyticsListener;
    /**
     * Rebuilt by each attachListeners call, so it always belongs to the current player; its
     * callback runs rescueAudio on the UI thread.
     */
    public AudioSinkMonitor sinkMonitor;
    /**
     * Replaced each time buildPlayer runs; live players get a callback for 403 responses,
     * on-demand ones get none.
     */
    public XtreamRetryPolicy retryPolicy;
    /**
     * Replaced by buildPlayer; its three threshold fields are set right after construction.
     */
    public ThresholdBuffer loadControl;
    /** Shared by the .ts extractors of this activity's players (CastHelper/DelegatingExtractor). */
    public final Object extractorLock = new Object();
    /** True when the player was built with the software (extension) audio renderers. */
    public boolean softwareAudio;
    /**
     * Every watchdog, retry, seek, focus and hide task is posted here, which is why onDestroy can
     * cancel them all with one call.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Set once onCreate has built the screen. */
    public boolean ready;
    /**
     * Tracks whether the activity sits between onResume and onPause.
     */
    public boolean isInForeground;

    // ── Hand-off from the inline player ──────────────────────────────────
    public boolean adoptedPreviewPlayer;
    /**
     * True from adopting the parked inline player until endHandoff; onDestroy clears PlayerHandoff
     * while it is still set.
     */
    public boolean handoffActive;
    public ExoPlayer handoffPlayer;
    /**
     * Reset to 0 both when a hand-off starts and when it ends.
     */
    public int handoffRetries;
    /** Playback held until the adopted player has buffered enough (FullscreenResumeRunnable). */
    public boolean bufferPaused;
    /** Checks 2500 ms after the hand-off that video frames flow (SwitchRunnable kind 7). */
    public Runnable handoffCheckTask;

    // ── Frames ───────────────────────────────────────────────────────────
    /** Video frames about to be rendered since the last session reset (VideoFrameCounter). */
    public final AtomicInteger renderedFrames = new AtomicInteger();
    /**
     * Set by onRenderedFirstFrame and cleared by resetSession, so it reflects only the current
     * stream.
     */
    public boolean firstFrameRendered;

    // ── Retry / reconnect ────────────────────────────────────────────────
    public int retryCount;
    /**
     * Guards restartPlayback so that at most one scheduled retry is waiting at a time.
     */
    public boolean retryPending;
    /**
     * Either this or retryOnResume makes onResume run one forced restart, after both are cleared.
     */
    public boolean deferredRetry;
    public boolean retryOnResume;
    /**
     * Uptime stamp taken at each play start and each .ts switch.
     */
    public long bufferStartMs;
    /**
     * Set by restartPlayback and tryRecover; cleared when the player reaches STATE_READY or the
     * session resets.
     */
    public boolean isRecovering;
    /** The stream format is settled (the .ts variant plays), so retries reuse currentStreamUrl. */
    public boolean formatResolved;
    /**
     * Once set, onPlayerError ignores further on-demand errors and buffering no longer arms
     * vodStallCheck.
     */
    public boolean vodFailed;
    /**
     * Counts on-demand reconnects since the last STATE_READY; crossing MAX_VOD_RECONNECTS gives
     * the title up.
     */
    public int vodReconnects;
    /**
     * Set when an on-demand error starts a reconnect at a saved position; cleared by resetSession.
     */
    public boolean seekRecoveryPending;

    // ── HLS token watch ──────────────────────────────────────────────────
    public boolean tokenWatchArmed;
    /**
     * elapsedRealtime of the most recent completed load, written by SessionAnalytics and reset to
     * 0 per session.
     */
    public long lastSuccessfulRequestMs;
    /**
     * PlayerUiUpdater kind 1, created once in onCreate so it can be removed and reposted by
     * on403Detected.
     */
    public Runnable tokenWatchTask;

    // ── Watchdogs ────────────────────────────────────────────────────────
    public boolean isInitialBuffering = true;
    /**
     * Set once the channel has been reported unplayable; reset per session.
     */
    public boolean noPictureHandled;
    /**
     * Uptime of the latest play start; firstPlayStartUptime keeps the first one until resetSession
     * zeroes it.
     */
    public long lastPlayStartUptime;
    public long firstPlayStartUptime;
    /**
     * Delay in ms, starting at 5000, that the recovery checks may use.
     */
    public long recoveryCheckDelayMs = 5000L;
    /**
     * PlayerWatchdogRunnable kind 4, posted 25 s after a live play start.
     */
    public Runnable noPictureCheck;
    /**
     * PlayerWatchdogRunnable kind 3, posted while a live stream buffers: 15 s on the first
     * buffering, 8 s afterwards.
     */
    public Runnable stallCheck;
    /**
     * Built per buffering event with the position at that moment, so each on-demand stall check
     * reopens from where buffering began.
     */
    public Runnable vodStallCheck;
    /**
     * PlayerActionRunnable kind 1, posted 4 s after each showInfoBar.
     */
    public Runnable infoBarHideTask;
    /** Hides the EPG overlay a while after it was shown. */
    public final Runnable topOverlayHideTask = this::hideTopOverlay;

    // ── Seek ─────────────────────────────────────────────────────────────
    public long pendingSeekMs = -1;
    /**
     * The one pending seek runnable; accumulateSeek replaces it on every key press.
     */
    public Runnable seekTask;

    // ── Channel list / episodes ──────────────────────────────────────────
    public String currentChannelId;
    /**
     * Bumped by every zap and remote switch; a url resolution begun under an older value is
     * dropped by StaleResolutionFilter.
     */
    public int zapGeneration;
    /**
     * Set and cleared together with seasonPanelOpen by closeChannelOverlay; while either is true,
     * handleKey passes keys to the panel.
     */
    public boolean channelPanelOpen;
    public boolean seasonPanelOpen;
    public View channelListOverlay;
    public RecyclerView channelListRecycler;
    public TextView channelCountText;
    public TextView channelHintView;
    public HorizontalScrollView seasonPanel;
    public LinearLayout seasonTabContainer;
    /**
     * Panel width in px; dpToPx is the conversion helper here.
     */
    public int channelPanelWidthPx;
    public List<Integer> seasonNumbers = new ArrayList<>();
    /**
     * Season whose tab is highlighted and whose episodes buildSeasonTabs lists.
     */
    public int selectedSeason;
    /** An episode switch is under way; cleared by applyPendingUpdate once it plays. */
    public boolean pendingUiRefresh;

    // ── Info bar / EPG overlay ───────────────────────────────────────────
    public View infoBar;
    public TextView infoChannelName;
    public TextView infoChannelNumber;
    public ImageView infoChannelLogo;
    public View topOverlay;
    public TextView epgChannelNameView;
    public TextView noEpgView;
    public View epgNowBlock;
    public TextView epgNowLabelView;
    public TextView epgNowTitleView;
    public TextView epgNowTimeView;
    public View epgNextBlock;
    public TextView epgNextLabelView;
    public TextView epgNextTitleView;
    public TextView epgNextTimeView;
    /**
     * Coroutine scope on the IO dispatcher for EPG fetches; onDestroy cancels it, ending any fetch
     * still running.
     */
    public CoroutineScope epgScope;

    /** One EPG programme: start and end in epoch ms. */
    public static final class EpgProgram {
        /**
         * Start and end are epoch milliseconds, as returned by parseXmltvTime.
         */
        public final long start;
        public final long end;
        public final String title;

        public EpgProgram(long start, long end, String title) {
            this.start = start;
            this.end = end;
            this.title = title;
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so the remote control channel reaches this instance even while
        // setup runs.
        super.onCreate(savedInstanceState);
        activeInstance = this;
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        // Views are looked up before readExtras and player setup, which use them; most later uses
        // null-check them because the layout may lack some of them.
        playerView = (PlayerView) findViewById(R.id.player_view);
        channelListOverlay = findViewById(R.id.channel_list_overlay);
        channelListRecycler = (RecyclerView) findViewById(R.id.channel_list_recycler);
        channelCountText = (TextView) findViewById(R.id.channel_count_text);
        infoBar = findViewById(R.id.info_bar);
        infoChannelName = (TextView) findViewById(R.id.info_channel_name);
        infoChannelNumber = (TextView) findViewById(R.id.info_channel_number);
        infoChannelLogo = (ImageView) findViewById(R.id.info_channel_logo);
        topOverlay = findViewById(R.id.top_overlay);
        epgChannelNameView = (TextView) findViewById(R.id.epg_channel_name);
        noEpgView = (TextView) findViewById(R.id.no_epg_text);
        epgNowBlock = findViewById(R.id.epg_now_block);
        epgNowLabelView = (TextView) findViewById(R.id.epg_now_label);
        epgNowTitleView = (TextView) findViewById(R.id.epg_now_title);
        epgNowTimeView = (TextView) findViewById(R.id.epg_now_time);
        epgNextBlock = findViewById(R.id.epg_next_block);
        epgNextLabelView = (TextView) findViewById(R.id.epg_next_label);
        epgNextTitleView = (TextView) findViewById(R.id.epg_next_title);
        epgNextTimeView = (TextView) findViewById(R.id.epg_next_time);
        // The channel and episode lists share this one recycler, with a plain vertical layout.
        if (channelListRecycler != null) {
            channelListRecycler.setLayoutManager(new LinearLayoutManager(this));
        }

        // Fills every session field from the launching intent, including the channel and episode
        // lists.
        readExtras(getIntent());
        // Without a url there is nothing to play; finish still returns RESULT_OK with the empty
        // video_url.
        if (contentUrl == null || contentUrl.isEmpty()) {
            Log.e(TAG, "\u274c Sin video_url — cerrando");
            Toast.makeText(this, "URL de v\u00eddeo no v\u00e1lida", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // These runnables are created once so mainHandler can cancel and repost the same instance;
        // the numeric kind selects the behaviour in each helper class.
        tokenWatchTask = new PlayerUiUpdater(1, this);
        noPictureCheck = new PlayerWatchdogRunnable(4, this);
        stallCheck = new PlayerWatchdogRunnable(3, this);
        infoBarHideTask = new PlayerActionRunnable(1, this);
        handoffCheckTask = new SwitchRunnable(7, this);
        // IO dispatcher because EPG fetching is network work.
        epgScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

        // Style is applied before any player is attached, and again after each remote switch.
        applySubtitleStyle();
        // PlayerUiUpdater kind 0 runs synchronously here, as it also does after a remote switch or
        // an episode change.
        new PlayerUiUpdater(0, this).run();
        // true lets live TV adopt the player that the inline preview parked.
        setupPlayer(true);
        // Raised only after the player exists.
        ready = true;

        // The info bar and EPG overlay exist only for live channels.
        if (isLiveTv) {
            showInfoBar();
            startEpgFetch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching this running activity replaces the stream in place instead of
        // opening a second screen.
        handleRemoteSwitch(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-claims the static slot in case another instance took it while this one was in the
        // background.
        activeInstance = this;
        isInForeground = true;
        ExoPlayer activePlayer = player;
        // While bufferPaused, the adopted player waits for FullscreenResumeRunnable, so resuming
        // must not start it early.
        if (activePlayer != null && !bufferPaused) {
            activePlayer.setPlayWhenReady(true);
        }
        // A retry asked for while in the background runs now; both flags clear first so it runs
        // only once.
        if (deferredRetry || retryOnResume) {
            deferredRetry = false;
            retryOnResume = false;
            restartPlayback(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is paused but kept, so onResume continues from the same position.
        isInForeground = false;
        ExoPlayer activePlayer = player;
        if (activePlayer != null) {
            activePlayer.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Only clears the static slot if it still points here, since a newer instance may already
        // hold it.
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Drops every pending watchdog, retry, hide and seek task so none runs against a released
        // player.
        mainHandler.removeCallbacksAndMessages(null);
        if (epgScope != null) {
            CoroutineScopeKt.cancel(epgScope, null);
        }
        // A hand-off that was never settled is cleared from PlayerHandoff.
        if (handoffActive) {
            PlayerHandoff.clear();
        }
        // Released last, after the callbacks that might touch it are gone.
        releasePlayer();
        super.onDestroy();
    }

    /** Always answers the pending launchNativePlayer: MainActivity replies true to any result. */
    @Override
    public void finish() {
        // The caller gets back video_url and, for on-demand content, the position reached.
        Intent data = new Intent();
        data.putExtra("video_url", contentUrl);
        ExoPlayer activePlayer = player;
        // Read before super.finish, while the player still exists; live TV reports no position.
        if (activePlayer != null && !isLiveTv) {
            data.putExtra("position", activePlayer.getCurrentPosition());
        }
        // RESULT_OK on every path, including the early finish from onCreate.
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first; only a second press leaves the screen.
        if (channelPanelOpen || seasonPanelOpen) {
            closeChannelOverlay();
            return;
        }
        finish();
    }

    // ── Extras ───────────────────────────────────────────────────────────

    /** Reads the extras that ChannelDispatcher and BridgeHandler (cast_play) put. */
    @SuppressWarnings("unchecked")
    public void readExtras(Intent intent) {
        // Every field is overwritten, so a remote switch starts from the new intent's values
        // alone.
        contentUrl = intent.getStringExtra("video_url");
        // Cleared so retries fall back to contentUrl until the new stream has been resolved.
        currentStreamUrl = null;
        mediaTitle = intent.getStringExtra("video_title");
        preferredSubtitleLanguage = intent.getStringExtra("preferred_subtitle_language");
        preferredAudioLanguage = intent.getStringExtra("preferred_audio_language");
        startPosition = intent.getLongExtra("start_position", 0L);
        streamId = intent.getStringExtra("stream_id");
        contentType = intent.getStringExtra("content_type");
        audioMemoryKey = intent.getStringExtra("audio_memory_key");
        isLiveTv = intent.getBooleanExtra("is_live_tv", false);
        channelLogo = intent.getStringExtra("channel_logo");
        currentChannelIndex = intent.getIntExtra("current_channel_index", 0);
        // Starts as stream_id; the channel list may fill it below.
        currentChannelId = streamId;

        // channel_list must be a List of Maps carrying id, name, logoUrl and streamUrl; non-map
        // entries are skipped, missing fields become empty strings via textOf, and position counts
        // only the kept entries.
        channelItems = new ArrayList<>();
        Serializable channels = intent.getSerializableExtra("channel_list");
        if (channels instanceof List) {
            int position = 0;
            for (Object entry : (List<Object>) channels) {
                if (!(entry instanceof Map)) continue;
                Map<String, Object> fields = (Map<String, Object>) entry;
                channelItems.add(new ChannelItem(textOf(fields.get("id")), textOf(fields.get("name")), textOf(fields.get("logoUrl")),
                        "", textOf(fields.get("streamUrl")), position++, 0, 0, null, null, null));
            }
        }
        // The channel playing is the one at current_channel_index; its id replaces stream_id when
        // both name the same stream.
        if (isLiveTv && currentChannelIndex >= 0 && currentChannelIndex < channelItems.size()) {
            ChannelItem currentChannel = channelItems.get(currentChannelIndex);
            // The indexed channel's id is used only when stream_id was absent or empty; an index
            // outside the list leaves currentChannelId as read.
            if (currentChannelId == null || currentChannelId.isEmpty()) currentChannelId = currentChannel.channelId;
        }

        nextEpisodeUrl = intent.getStringExtra("next_episode_url");
        nextEpisodeTitle = intent.getStringExtra("next_episode_title");
        nextEpisodeStreamId = intent.getStringExtra("next_episode_stream_id");

        // Episode entries use the same map layout plus season and episode (0 when absent or not
        // numeric); title, thumb and plot are cast directly, so they must be strings or null.
        channelEpisodeItems = new ArrayList<>();
        episodeStartPositions.clear();
        Serializable episodes = intent.getSerializableExtra("episode_list");
        if (episodes instanceof List) {
            int position = 0;
            for (Object entry : (List<Object>) episodes) {
                if (!(entry instanceof Map)) continue;
                Map<String, Object> fields = (Map<String, Object>) entry;
                String id = textOf(fields.get("id"));
                ChannelItem episode = new ChannelItem(id, textOf(fields.get("name")), null, "", textOf(fields.get("streamUrl")),
                        position++, intOf(fields.get("season")), intOf(fields.get("episode")),
                        (String) fields.get("title"), (String) fields.get("thumb"), (String) fields.get("plot"));
                channelEpisodeItems.add(episode);
                long start = longOf(fields.get("startPosition"));
                // Only positive resume positions are stored; an episode with 0 or no startPosition
                // has no entry and starts from the beginning.
                if (start > 0) episodeStartPositions.put(id, start);
            }
        }

        autoplayNextEpisode = intent.getBooleanExtra("autoplay_next_episode", false);
        epgBaseUrl = intent.getStringExtra("epg_base_url");
        noEpgText = intent.getStringExtra("no_epg_text");
        epgNowLabel = intent.getStringExtra("epg_now_label");
        epgNextLabel = intent.getStringExtra("epg_next_label");
        // Defaults are white text on a transparent background with a black outline.
        subtitleTextColor = intent.getIntExtra("subtitleTextColor", Color.WHITE);
        subtitleBackgroundColor = intent.getIntExtra("subtitleBackgroundColor", Color.TRANSPARENT);
        subtitleOutlineColor = intent.getIntExtra("subtitleOutlineColor", Color.BLACK);
        subtitleFontSize = intent.getDoubleExtra("subtitleFontSize", 0.0);
        subtitleOutlineWidth = intent.getDoubleExtra("subtitleOutlineWidth", 0.0);
        uiLabels = intent.getBundleExtra("ui_labels");

        // A remembered audio choice for this title wins over the preferred language.
        if (audioMemoryKey != null && !audioMemoryKey.isEmpty()) {
            // Reads the language that selectAudioTrack stored for this key in the private
            // preferences file.
            String remembered = audioChoices().getString(audioMemoryKey, null);
            if (remembered != null) preferredAudioLanguage = remembered;
        }
    }

    /**
     * Null becomes an empty string; any other value uses toString, so numeric ids become their
     * text form.
     */
    private static String textOf(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Non-numeric and null values give 0; a double such as 2.0 truncates to 2.
     */
    private static int intOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Same rule as intOf, widened to long for millisecond positions.
     */
    private static long longOf(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Private preferences file that holds the last audio language chosen per audioMemoryKey.
     */
    private SharedPreferences audioChoices() {
        return getSharedPreferences("velvino_audio_choice", MODE_PRIVATE);
    }

    /** A ui_labels entry under key, else the app string resId. */
    public String getLocalizedString(int resId, String key) {
        if (uiLabels != null) {
            String value = uiLabels.getString(key);
            if (value != null && !value.isEmpty()) return value;
        }
        return getString(resId);
    }

    /**
     * Same lookup as getLocalizedString but with a literal fallback, used for toasts and season
     * tabs.
     */
    private String label(String key, String fallback) {
        if (uiLabels != null) {
            String value = uiLabels.getString(key);
            if (value != null && !value.isEmpty()) return value;
        }
        return fallback;
    }

    /**
     * Rounds to the nearest pixel; for example 8 dp at density 2.75 gives 22 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void applySubtitleStyle() {
        // Nothing is styled when the view or its subtitle view is missing.
        SubtitleView subtitles = playerView == null ? null : playerView.getSubtitleView();
        if (subtitles == null) return;
        // An outline edge is drawn when a width is set or the outline color is opaque; only a
        // transparent color with no width gives no edge.
        int edge = subtitleOutlineWidth > 0 || subtitleOutlineColor != Color.TRANSPARENT
                ? CaptionStyleCompat.EDGE_TYPE_OUTLINE : CaptionStyleCompat.EDGE_TYPE_NONE;
        // The window color stays transparent and a null typeface keeps the default font.
        subtitles.setStyle(new CaptionStyleCompat(subtitleTextColor, subtitleBackgroundColor,
                Color.TRANSPARENT, edge, subtitleOutlineColor, null));
        // A non-positive size leaves the view's own sizing in place.
        if (subtitleFontSize > 0) {
            subtitles.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, (float) subtitleFontSize);
        }
    }

    // ── Player setup ─────────────────────────────────────────────────────

    /**
     * Builds the session's player. With allowHandoff, live TV first takes the inline player that
     * PlayerHandoff parked for the same url; otherwise (or when nothing is parked) a new player
     * opens the url.
     */
    public void setupPlayer(boolean allowHandoff) {
        // Adoption happens only for live TV with allowHandoff; claim yields the player parked for
        // contentUrl, or null.
        ExoPlayer handed = allowHandoff && isLiveTv ? PlayerHandoff.claim(contentUrl) : null;
        if (handed != null) {
            Log.i(TAG, "\ud83e\udd1d Player del inline adoptado para fullscreen");
            player = handed;
            adoptedPreviewPlayer = true;
            handoffActive = true;
            handoffPlayer = handed;
            handoffRetries = 0;
            // The adopted player already plays contentUrl, so no resolution or startPlayback runs
            // on this path.
            currentStreamUrl = contentUrl;
            // Listeners go on before the view takes the player so no state change is missed.
            attachListeners(handed);
            playerView.setPlayer(handed);
            // Held paused until FullscreenResumeRunnable sees enough buffer; it gets the hand-off
            // moment in elapsedRealtime.
            bufferPaused = true;
            handed.setPlayWhenReady(false);
            showLoadingOverlay();
            // Zeroed so the check 2500 ms later counts only frames rendered since adoption.
            renderedFrames.set(0);
            mainHandler.post(new FullscreenResumeRunnable(this, handed, SystemClock.elapsedRealtime()));
            mainHandler.postDelayed(handoffCheckTask, 2500L);
            // Returning here skips startInitialWatchdog, leaving the hand-off check to watch the
            // adopted player.
            return;
        }
        adoptedPreviewPlayer = false;
        bufferPaused = false;
        String url = contentUrl;
        // A url that needed software audio before starts with it directly instead of failing again
        // first.
        softwareAudio = url != null && AudioDecoderMemory.isRemembered(this, url);
        ExoPlayer newPlayer = buildPlayer(softwareAudio);
        player = newPlayer;
        attachListeners(newPlayer);
        playerView.setPlayer(newPlayer);
        showLoadingOverlay();
        // Resolution and start are asynchronous; the watchdog armed next covers a start that never
        // reaches ready.
        startPlayback(url);
        startInitialWatchdog();
    }

    /** A new ExoPlayer with the app's renderers, load control, data source and error policy. */
    public ExoPlayer buildPlayer(boolean softwareOnly) {
        // 8 s connect and read timeouts, and redirects may switch between http and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000);
        DataSource.Factory upstream = new DefaultDataSource.Factory(this, httpFactory);
        // Every load goes through ReconnectingDataSource wrapped around the default data source.
        DataSource.Factory dataSourceFactory = new ReconnectingDataSource.Factory(upstream, null);
        // Matroska time-scale fix (ExtractorsFactoryWrapper), then .ts interlaced field pairing
        // (CastHelper wraps each TsExtractor in a DelegatingExtractor).
        ExtractorsFactory extractors = new CastHelper(new ExtractorsFactoryWrapper(new DefaultExtractorsFactory()), extractorLock);
        // A 403 on live TV arms the HLS token watch (on403Detected); VOD keeps the plain policy.
        Function0<Unit> on403 = isLiveTv ? () -> {
            runOnUiThread(new PlayerUiRunnable(PlayerUiRunnable.DETECTED_403, this));
            return Unit.INSTANCE;
        } : null;
        // The same policy object decides retry behaviour for every load of this player.
        retryPolicy = new XtreamRetryPolicy(on403);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractors);
        mediaSourceFactory.setLoadErrorHandlingPolicy(retryPolicy);

        // trimOnReset true with 65,536-byte allocations; the threshold fields set below are in
        // microseconds, for example 2_500_000 µs is 2.5 s.
        loadControl = new ThresholdBuffer(new DefaultAllocator(true, 64 * 1024),
                15_000, 50_000, 2_500, 5_000, -1, true, 0, false);
        // Thresholds are µs of buffered media: start after 2.5 s (5 s after a rebuffer), load up
        // to 50 s ahead.
        loadControl.normalThreshold = 2_500_000L;
        loadControl.flaggedThreshold = 5_000_000L;
        loadControl.upperLimit = 50_000_000L;

        // SoftwareFallbackRendererFactory receives softwareOnly, which rescueAudio sets to true
        // when rebuilding.
        ExoPlayer newPlayer = new ExoPlayer.Builder(this, new SoftwareFallbackRendererFactory(this, softwareOnly))
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();
        // Language preferences are layered onto the player's defaults; null or empty preferences
        // are skipped.
        TrackSelectionParameters.Builder params = newPlayer.getTrackSelectionParameters().buildUpon();
        if (preferredAudioLanguage != null && !preferredAudioLanguage.isEmpty()) {
            params.setPreferredAudioLanguage(preferredAudioLanguage);
        }
        if (preferredSubtitleLanguage != null && !preferredSubtitleLanguage.isEmpty()) {
            params.setPreferredTextLanguage(preferredSubtitleLanguage);
        }
        newPlayer.setTrackSelectionParameters(params.build());
        return newPlayer;
    }

    /** Adds the session's listeners to exoPlayer (once per player). */
    public void attachListeners(ExoPlayer exoPlayer) {
        // The two session listeners are created lazily and reused on every player; releasePlayer
        // removes them from the old one.
        if (playerListener == null) playerListener = new SessionListener();
        if (analyticsListener == null) analyticsListener = new SessionAnalytics();
        // A fresh sink monitor per player, whose trigger runs rescueAudio on the UI thread.
        sinkMonitor = new AudioSinkMonitor(TAG, () -> {
            runOnUiThread(this::rescueAudio);
            return Unit.INSTANCE;
        });
        exoPlayer.addListener(playerListener);
        exoPlayer.addAnalyticsListener(analyticsListener);
        exoPlayer.addAnalyticsListener(sinkMonitor);
        // Each player gets its own frame counter, which feeds renderedFrames.
        exoPlayer.setVideoFrameMetadataListener(new VideoFrameCounter(this));
    }

    /**
     * Resolves url and starts it from startPosition (TypedTask kind 9). Live channels remembered
     * as .ts-only (StreamFormatMemory) open their .ts variant at once.
     */
    public void startPlayback(String url) {
        // A null url starts nothing.
        if (url == null) return;
        String target = url;
        // Live HLS urls remembered as .ts-only jump straight to the .ts variant and mark the
        // format settled, skipping a failing HLS attempt.
        if (isLiveTv && isHls(url) && isRememberedTsOnly(url)) {
            String tsUrl = toTsUrl(url);
            if (tsUrl != null) {
                Log.i(TAG, "\ud83d\udcdd Canal recordado como .ts-only \u2014 abro el .ts");
                target = tsUrl;
                formatResolved = true;
            }
        }
        // A live url that is not HLS has no variant to fall back to, so its format counts as
        // settled too.
        if (isLiveTv && !isHls(target)) {
            formatResolved = true;
        }
        // Stamped before resolution, so it includes the HEAD round trip.
        bufferStartMs = SystemClock.uptimeMillis();
        // The resolved url reaches TypedTask kind 9 on the UI thread; StaleResolutionFilter wraps
        // this callback with the current zapGeneration.
        Function1<String, Unit> start = resolved -> {
            runOnUiThread(new TypedTask(this, 9, resolved));
            return Unit.INSTANCE;
        };
        // A zap or a remote switch during the resolution makes this start obsolete.
        loadUrl(target, new StaleResolutionFilter(zapGeneration, this, start));
    }

    /**
     * Resolves url off the main thread (a HEAD that follows redirects; the original url when it
     * fails) and hands the result to onResolved on the main thread.
     */
    @SuppressWarnings("unchecked")
    public void loadUrl(String url, Function1 onResolved) {
        // Each call spawns its own daemon thread, which does not hold up process exit.
        Thread resolverThread = new Thread(() -> {
            String resolved = resolveRedirects(url);
            // Delivered on the main thread, so the stale-zap check sees every zap made meanwhile.
            mainHandler.post(() -> onResolved.invoke(resolved));
        }, "PlayerUrlResolver");
        // Started at once; the callback waits on mainHandler until the HEAD finishes or times out.
        resolverThread.setDaemon(true);
        resolverThread.start();
    }

    public static String resolveRedirects(String url) {
        // Non-http(s) urls, and null, are returned unchanged with no network call.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        HttpURLConnection conn = null;
        try {
            // getResponseCode performs the HEAD with 4 s timeouts; getURL afterwards gives the url
            // reached after followed redirects.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.getResponseCode();
            String resolved = conn.getURL().toString();
            return resolved.isEmpty() ? url : resolved;
        } catch (Exception e) {
            Log.d(TAG, "HEAD fall\u00f3 (" + e.getMessage() + ") \u2014 uso la URL original");
            return url;
        } finally {
            // Disconnect runs on every path that opened a connection.
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean isHls(String url) {
        if (url == null) return false;
        int queryStart = url.indexOf('?');
        String path = queryStart >= 0 ? url.substring(0, queryStart) : url;
        return path.endsWith(".m3u8");
    }

    /** The .ts variant of an .m3u8 url, or null. */
    public static String toTsUrl(String url) {
        if (url == null) return null;
        int queryStart = url.indexOf('?');
        String path = queryStart >= 0 ? url.substring(0, queryStart) : url;
        String query = queryStart >= 0 ? url.substring(queryStart) : "";
        if (!path.endsWith(".m3u8")) return null;
        return path.substring(0, path.length() - ".m3u8".length()) + ".ts" + query;
    }

    /** StreamFormatMemory entries count for 7 days. */
    public boolean isRememberedTsOnly(String url) {
        // Urls from which StreamFormatMemory extracts no channel key are never remembered.
        String key = StreamFormatMemory.extractChannelKey(url);
        if (key == null) return false;
        long stamp = StreamFormatMemory.prefs(this).getLong(key, 0L);
        // The stored value is an epoch-ms stamp (0 when absent); it counts while younger than
        // 604,800,000 ms, so entries expire on their own.
        return stamp > 0 && System.currentTimeMillis() - stamp < 7L * 24 * 3600 * 1000;
    }

    public void releasePlayer() {
        // Nulled first, so SessionListener callbacks fired during release find no player and
        // return.
        ExoPlayer oldPlayer = player;
        player = null;
        if (oldPlayer == null) return;
        // Exceptions during removal or release are logged only, so teardown always completes.
        try {
            if (playerListener != null) oldPlayer.removeListener(playerListener);
            if (analyticsListener != null) oldPlayer.removeAnalyticsListener(analyticsListener);
            if (sinkMonitor != null) oldPlayer.removeAnalyticsListener(sinkMonitor);
            oldPlayer.release();
        } catch (Exception e) {
            Log.w(TAG, "release: " + e.getMessage());
        }
    }

    /** Per-stream state goes back to its start values (a new channel or a fresh player). */
    public void resetSession() {
        // zapGeneration, contentUrl, currentStreamUrl, pendingUiRefresh and the hand-off fields
        // are left to the callers.
        retryCount = 0;
        retryPending = false;
        deferredRetry = false;
        retryOnResume = false;
        isRecovering = false;
        formatResolved = false;
        vodFailed = false;
        vodReconnects = 0;
        seekRecoveryPending = false;
        tokenWatchArmed = false;
        lastSuccessfulRequestMs = 0L;
        isInitialBuffering = true;
        noPictureHandled = false;
        firstFrameRendered = false;
        renderedFrames.set(0);
        firstPlayStartUptime = 0L;
        // Clearing bufferPaused lets onResume start whatever player follows.
        bufferPaused = false;
        // Only the stream watchdogs are cancelled; info bar, overlay and seek tasks stay
        // scheduled.
        if (tokenWatchTask != null) mainHandler.removeCallbacks(tokenWatchTask);
        if (stallCheck != null) mainHandler.removeCallbacks(stallCheck);
        if (noPictureCheck != null) mainHandler.removeCallbacks(noPictureCheck);
        if (vodStallCheck != null) mainHandler.removeCallbacks(vodStallCheck);
    }

    /** The hand-off is settled: the adopted player stays, the hand-off bookkeeping goes. */
    public void endHandoff() {
        // Clears the hand-off bookkeeping and the shared PlayerHandoff slot while the adopted
        // player stays in use.
        handoffActive = false;
        handoffPlayer = null;
        handoffRetries = 0;
        PlayerHandoff.clear();
    }

    /** The audio sink keeps jumping: reopen with the software audio decoder, once per channel. */
    public void rescueAudio() {
        // Three outcomes: already on software audio, the url is marked terminal and nothing else
        // happens; already terminal, nothing happens; otherwise the player is rebuilt with
        // software audio.
        String url = currentStreamUrl != null ? currentStreamUrl : contentUrl;
        if (url == null || isFinishing()) return;
        if (softwareAudio) {
            AudioDecoderMemory.markTerminal(this, url);
            Log.w(TAG, "\ud83d\udd0a Audio sigue fallando con el decodificador software");
            return;
        }
        // A terminal mark stops every later rescue for this url.
        if (AudioDecoderMemory.isTerminalMarked(this, url)) return;
        // Remembered before rebuilding, so the next setupPlayer for this url starts with software
        // audio too.
        AudioDecoderMemory.remember(this, url);
        Log.w(TAG, "\ud83d\udd0a Audio inestable \u2014 recreo el player con audio software");
        // Captured before release; live streams keep position 0 and startPosition unchanged.
        long position = player != null && !isLiveTv ? player.getCurrentPosition() : 0L;
        releasePlayer();
        softwareAudio = true;
        ExoPlayer newPlayer = buildPlayer(true);
        player = newPlayer;
        attachListeners(newPlayer);
        playerView.setPlayer(newPlayer);
        if (!isLiveTv) startPosition = position;
        // The url is resolved again through startPlayback, so a zap during resolution still
        // discards this restart.
        startPlayback(url);
    }

    // ── Watchdogs / recovery ─────────────────────────────────────────────

    /** Arms the stalled-buffer and no-picture watchdogs for a play start. */
    public void startInitialWatchdog() {
        // Recorded for every play start, live or not.
        lastPlayStartUptime = SystemClock.uptimeMillis();
        // The first stamp survives retries until resetSession zeroes it.
        if (firstPlayStartUptime == 0L) firstPlayStartUptime = lastPlayStartUptime;
        // The watchdogs below apply only to live TV.
        if (!isLiveTv) return;
        mainHandler.removeCallbacks(noPictureCheck);
        // Cancel-then-post restarts the 25 s no-picture deadline at each play start.
        mainHandler.postDelayed(noPictureCheck, 25_000L);
        ExoPlayer activePlayer = player;
        // The stall check is armed only when the player is not already ready: 15 s during initial
        // buffering, 8 s afterwards.
        if (activePlayer != null && activePlayer.getPlaybackState() != Player.STATE_READY) {
            mainHandler.removeCallbacks(stallCheck);
            mainHandler.postDelayed(stallCheck, isInitialBuffering ? 15_000L : 8_000L);
        }
    }

    /**
     * Live recovery by switching an HLS stream to its .ts variant. Returns false when there is no
     * switch to make; with forceTs a plain restart is scheduled instead and true is returned.
     */
    public boolean tryRecover(String reason, boolean forceTs) {
        // Only live streams recover this way, and nothing happens once the activity is finishing.
        if (!isLiveTv || isFinishing()) return false;
        String url = currentStreamUrl != null ? currentStreamUrl : contentUrl;
        if (url == null) return false;
        // Possible only once per stream: formatResolved is set here, so a second failure falls
        // through to forceTs or false.
        if (!formatResolved && isHls(url)) {
            String tsUrl = toTsUrl(url);
            if (tsUrl != null) {
                Log.w(TAG, "\ud83d\udd00 " + reason + " \u2014 cambio a .ts");
                formatResolved = true;
                isRecovering = true;
                // The HLS token watch is dropped because the .ts stream no longer uses the
                // playlist that produced the 403.
                tokenWatchArmed = false;
                mainHandler.removeCallbacks(tokenWatchTask);
                bufferStartMs = SystemClock.uptimeMillis();
                // RetryPlaybackTask kind 1 opens the .ts url.
                runOnUiThread(new RetryPlaybackTask(this, tsUrl, 1));
                return true;
            }
        }
        // With forceTs a plain restart stands in for the impossible switch; without it the caller
        // decides what to do.
        if (forceTs) {
            Log.w(TAG, "\ud83d\udd04 " + reason + " \u2014 reinicio");
            restartPlayback(true);
            return true;
        }
        return false;
    }

    /** Schedules one retry (RetryRunnable); force skips the user-pause check. */
    public void restartPlayback(boolean force) {
        // A retry already pending swallows this call, as does finishing.
        if (retryPending || isFinishing()) return;
        // After 10 scheduled retries the channel is reported unplayable and no retry is scheduled.
        if (retryCount >= MAX_RETRIES) {
            showUnplayableNotice();
            return;
        }
        retryCount++;
        retryPending = true;
        isRecovering = true;
        // 1 s per attempt, capped at 8 s: retry 1 waits 1000 ms, retry 3 waits 3000 ms, retries 8
        // to 10 wait 8000 ms.
        long delay = Math.min(1000L * retryCount, 8000L);
        Log.i(TAG, "\ud83d\udd04 RETRY " + retryCount + " en " + delay + "ms");
        // STATE_READY resets retryCount to 0, so a stream that plays again gets a fresh budget.
        mainHandler.postDelayed(new RetryRunnable(this, force, 0), delay);
    }

    /** A 403 from the panel (XtreamRetryPolicy): watch the HLS buffer (PlayerUiUpdater kind 1). */
    public void on403Detected() {
        // Ignored for on-demand content, once the format is settled, or while a watch is already
        // armed.
        if (!isLiveTv || formatResolved || tokenWatchArmed || isFinishing()) return;
        Log.w(TAG, "\ud83d\udd12 403 en HLS \u2014 vigilo el buffer");
        tokenWatchArmed = true;
        mainHandler.removeCallbacks(tokenWatchTask);
        // The first buffer check runs 500 ms later.
        mainHandler.postDelayed(tokenWatchTask, 500L);
    }

    public void showUnplayableNotice() {
        // Marking the channel handled and removing the spinner leaves the toast as the final
        // state.
        noPictureHandled = true;
        hideLoadingOverlay();
        Toast.makeText(this, label("channel_unplayable", "Este canal no se puede reproducir ahora"),
                Toast.LENGTH_LONG).show();
    }

    /** The episode switch has started to play: its UI goes up and the flag clears. */
    public void applyPendingUpdate() {
        // Does nothing unless an episode switch set the flag, so repeated calls are harmless.
        if (!pendingUiRefresh) return;
        pendingUiRefresh = false;
        hideLoadingOverlay();
        // The play button is shown again once the new episode plays.
        View playButton = playerView.findViewById(R.id.play_button);
        if (playButton != null) playButton.setVisibility(View.VISIBLE);
        new PlayerUiUpdater(0, this).run();
    }

    public void showLoadingOverlay() {
        // Looked up inside the player view each time; a missing view is ignored.
        View loading = playerView == null ? null : playerView.findViewById(R.id.loading_view);
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    public void hideLoadingOverlay() {
        View loading = playerView == null ? null : playerView.findViewById(R.id.loading_view);
        if (loading != null) loading.setVisibility(View.GONE);
    }

    // ── Remote control ───────────────────────────────────────────────────

    /** cast_play while this activity is in front: the new stream replaces the current one. */
    public void handleRemoteSwitch(Intent intent) {
        Log.i(TAG, "\ud83c\udfae Cambio remoto en caliente");
        // setIntent makes getIntent return the new intent from here on.
        setIntent(intent);
        String previousUrl = contentUrl;
        readExtras(intent);
        // readExtras has already replaced every field; when the new intent has no url only
        // contentUrl is put back, and the method stops.
        if (contentUrl == null || contentUrl.isEmpty()) {
            contentUrl = previousUrl;
            return;
        }
        // Bumped before any new load so resolutions still running for the old stream are dropped.
        zapGeneration++;
        closeChannelOverlay();
        resetSession();
        // A running hand-off is settled, so the adopted player simply plays the new stream.
        if (handoffActive) endHandoff();
        applySubtitleStyle();
        new PlayerUiUpdater(0, this).run();
        // With no player, setupPlayer(false) builds a fresh one, never adopting the inline player.
        if (player == null) {
            setupPlayer(false);
        } else {
            // stop keeps the instance and its listeners; only the media is replaced.
            player.stop();
            showLoadingOverlay();
            startPlayback(contentUrl);
            startInitialWatchdog();
        }
        // The live overlays follow the new content type, and on-demand content hides the EPG
        // overlay.
        if (isLiveTv) {
            showInfoBar();
            startEpgFetch();
        } else {
            hideTopOverlay();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are considered; key-up events and unhandled keys take the default
        // path.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Keys while no panel or controller takes them: zapping on live, accumulated seek on VOD. */
    public boolean handleKey(int keyCode) {
        // While a panel is open only Back is handled here; other keys reach the panel's focused
        // views.
        if (channelPanelOpen || seasonPanelOpen) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeChannelOverlay();
                return true;
            }
            return false;
        }
        // When the controller is fully visible, D-pad and Enter keys go to it instead of zapping
        // or seeking.
        boolean controllerVisible = playerView != null && playerView.isControllerFullyVisible();
        if (isLiveTv) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    // Channel up moves to the previous index and channel down to the next,
                    // wrapping in zap.
                    zap(-1);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    zap(1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (controllerVisible) return false;
                    zap(-1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (controllerVisible) return false;
                    zap(1);
                    return true;
                // Menu is consumed even when the channel list is empty.
                case KeyEvent.KEYCODE_MENU:
                    if (!channelItems.isEmpty()) showChannelList();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (controllerVisible) return false;
                    if (!channelItems.isEmpty()) {
                        showChannelList();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        // On-demand: left and rewind seek back 10 s, right and fast-forward seek ahead 10 s.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (controllerVisible) return false;
                accumulateSeek(-10_000L);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (controllerVisible) return false;
                accumulateSeek(10_000L);
                return true;
            default:
                return false;
        }
    }

    /** Adds deltaMs to the pending seek; PlayerUiRunnable kind 1 runs it 600 ms after the last key. */
    public void accumulateSeek(long deltaMs) {
        ExoPlayer activePlayer = player;
        if (activePlayer == null) return;
        // Repeated presses add to the pending target instead of the live position: from 60 s,
        // three right presses within 600 ms give 70, 80, then 90 s and a single seek.
        long base = pendingSeekMs >= 0 ? pendingSeekMs : activePlayer.getCurrentPosition();
        // Clamped to 0 and, when known, to the duration.
        long target = Math.max(0L, base + deltaMs);
        long duration = activePlayer.getDuration();
        if (duration != C.TIME_UNSET && target > duration) target = duration;
        pendingSeekMs = target;
        // Each press cancels the previous seek task, so the seek runs 600 ms after the last key.
        if (seekTask != null) mainHandler.removeCallbacks(seekTask);
        seekTask = new PlayerUiRunnable(PlayerUiRunnable.SEEK_TASK, this);
        mainHandler.postDelayed(seekTask, 600L);
    }

    // ── Channels / zapping ───────────────────────────────────────────────

    public void zap(int delta) {
        int channelCount = channelItems.size();
        if (channelCount == 0) return;
        // Double modulo keeps the result non-negative: with 5 channels at index 0, delta -1 gives
        // ((-1 % 5) + 5) % 5 = 4, the last channel.
        int index = ((currentChannelIndex + delta) % channelCount + channelCount) % channelCount;
        playChannel(channelItems.get(index));
    }

    /**
     * Switches the live stream to channel. The resolution result is dropped when another zap happened
     * meanwhile (StaleResolutionFilter); the switch itself is DualTaskRunnable kind 8.
     */
    public void playChannel(ChannelItem channel) {
        // The panel closes first, even when the channel cannot be played.
        hideChannelList();
        // A channel without a stream url changes nothing after the panel closes.
        if (channel.streamUrl == null || channel.streamUrl.isEmpty()) return;
        // A channel not found in channelItems leaves currentChannelIndex as it was.
        int index = channelItems.indexOf(channel);
        if (index >= 0) currentChannelIndex = index;
        currentChannelId = channel.channelId;
        streamId = channel.channelId;
        mediaTitle = channel.channelName;
        channelLogo = channel.logoUrl;
        contentUrl = channel.streamUrl;
        // The generation captured here is what the resolution must still match when it returns.
        int generation = ++zapGeneration;
        resetSession();
        if (handoffActive) endHandoff();
        String target = channel.streamUrl;
        // Same .ts shortcut as startPlayback, evaluated on the channel's own url.
        if (isHls(target) && isRememberedTsOnly(target)) {
            String tsUrl = toTsUrl(target);
            if (tsUrl != null) {
                target = tsUrl;
                formatResolved = true;
            }
        } else if (!isHls(target)) {
            formatResolved = true;
        }
        ExoPlayer activePlayer = player;
        // The old stream stops at once so its sound does not continue during resolution.
        if (activePlayer != null) activePlayer.stop();
        showLoadingOverlay();
        showInfoBar();
        startEpgFetch();
        Log.d(TAG, "\ud83d\udcfa Zapping a " + channel.channelName);
        // UrlResolvedHandler kind 0 receives the resolved url, unless a newer zap made it stale.
        loadUrl(target, new StaleResolutionFilter(generation, this, new UrlResolvedHandler(0, this)));
        // Armed right away, so a resolution that hangs still hits the no-picture and stall checks.
        startInitialWatchdog();
    }

    public void showChannelList() {
        // Requires the overlay, the recycler and at least one channel.
        if (channelListOverlay == null || channelListRecycler == null || channelItems.isEmpty()) return;
        if (seasonPanel != null) seasonPanel.setVisibility(View.GONE);
        if (channelHintView != null) channelHintView.setVisibility(View.GONE);
        if (channelCountText != null) {
            channelCountText.setVisibility(View.VISIBLE);
            channelCountText.setText(String.valueOf(channelItems.size()));
        }
        // A new adapter on each open, marking currentChannelId; picks go to ChannelSelectedHandler
        // kind 0.
        ChannelAdapter adapter = new ChannelAdapter(channelItems, currentChannelId, new ChannelSelectedHandler(0, this));
        channelListRecycler.setAdapter(adapter);
        channelPanelOpen = true;
        setChannelPanelOpen(true);
        channelListOverlay.setVisibility(View.VISIBLE);
        playerView.hideController();
        // A current channel missing from the list scrolls to the top (findPosition below 0 gives
        // 0).
        int position = Math.max(0, adapter.findPosition(currentChannelId));
        channelListRecycler.scrollToPosition(position);
        // Focus is requested in a later message, after the recycler has laid out the scrolled
        // rows.
        mainHandler.post(new FocusRunnable(position, 0, this));
    }

    public void hideChannelList() {
        closeChannelOverlay();
    }

    /** Closes the side panel, whether it shows channels or episodes. */
    public void closeChannelOverlay() {
        // Hides everything either panel may have shown and restores the channel count view.
        if (channelListOverlay != null) channelListOverlay.setVisibility(View.GONE);
        if (seasonPanel != null) seasonPanel.setVisibility(View.GONE);
        if (channelHintView != null) channelHintView.setVisibility(View.GONE);
        if (channelCountText != null) channelCountText.setVisibility(View.VISIBLE);
        seasonPanelOpen = false;
        channelPanelOpen = false;
        setChannelPanelOpen(false);
    }

    /** While the panel is open, D-pad focus stays in it rather than in the player controls. */
    public void setChannelPanelOpen(boolean open) {
        // Also written by closeChannelOverlay and showChannelList, so the flag and focus blocking
        // stay in step.
        channelPanelOpen = open;
        if (playerView != null) {
            // Blocking the player view's descendants keeps D-pad focus out of the controller while
            // the panel is open.
            playerView.setDescendantFocusability(open ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // On closing, focus returns to the player so keys reach dispatchKeyEvent's targets
            // again.
            if (!open) playerView.requestFocus();
        }
    }

    /** Season tabs and the episodes of selectedSeason (ChannelListClickListener kind 1). */
    public void buildSeasonTabs() {
        if (seasonTabContainer != null) {
            // Tabs are rebuilt from seasonNumbers on each call, so the highlight follows
            // selectedSeason.
            seasonTabContainer.removeAllViews();
            for (Integer season : seasonNumbers) {
                TextView tab = new TextView(this);
                tab.setText(label("season", "T") + season);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                // season is an Integer compared with the int selectedSeason, so it is unboxed and
                // compared by value.
                tab.setTextColor(season == selectedSeason ? Color.BLACK : Color.WHITE);
                // 0x33FFFFFF is white at alpha 0x33 (51 of 255), a faint background for unselected
                // tabs.
                tab.setBackgroundColor(season == selectedSeason ? Color.WHITE : 0x33FFFFFF);
                int pad = dpToPx(8);
                tab.setPadding(pad * 2, pad, pad * 2, pad);
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, -2);
                tabParams.rightMargin = pad;
                // Clicking a tab hands its season number to SelectOptionClickListener.
                tab.setOnClickListener(new SelectOptionClickListener(season, this));
                seasonTabContainer.addView(tab, tabParams);
            }
        }
        // The tab strip shows only when there is more than one season.
        if (seasonPanel != null) seasonPanel.setVisibility(seasonNumbers.size() > 1 ? View.VISIBLE : View.GONE);
        if (channelHintView != null) channelHintView.setVisibility(View.VISIBLE);
        if (channelCountText != null) channelCountText.setVisibility(View.GONE);

        ArrayList<ChannelItem> episodes = new ArrayList<>();
        for (ChannelItem episode : channelEpisodeItems) {
            // Only episodes of the selected season are listed; episodes without a season number
            // have season 0.
            if (episode.season == selectedSeason) episodes.add(episode);
        }
        String groupLabel = label("season", "T") + selectedSeason;
        ChannelAdapter adapter = new ChannelAdapter(episodes, currentChannelId, new SelectionHandler(1, this), true, groupLabel);
        channelListRecycler.setAdapter(adapter);
        // As with channels, a current id not in this season scrolls to the top.
        int position = Math.max(0, adapter.findPosition(currentChannelId));
        channelListRecycler.scrollToPosition(position);
        mainHandler.post(new FocusRunnable(position, 0, this));
    }

    public void showInfoBar() {
        if (infoBar == null) return;
        // A null title shows as empty text.
        if (infoChannelName != null) infoChannelName.setText(mediaTitle != null ? mediaTitle : "");
        // Displayed one-based: index 0 appears as 1.
        if (infoChannelNumber != null) infoChannelNumber.setText(String.valueOf(currentChannelIndex + 1));
        if (infoChannelLogo != null) {
            if (channelLogo != null && !channelLogo.isEmpty()) {
                // Glide loads with the application context; no logo clears any previous image.
                com.bumptech.glide.Glide.with(getApplicationContext()).load(channelLogo).into(infoChannelLogo);
            } else {
                infoChannelLogo.setImageDrawable(null);
            }
        }
        infoBar.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(infoBarHideTask);
        // Each call restarts the 4 s hide timer, so repeated zaps keep the bar up.
        mainHandler.postDelayed(infoBarHideTask, 4000L);
    }

    // ── Episodes ─────────────────────────────────────────────────────────

    /**
     * Plays nextEpisodeUrl from ms (resolution, then NextEpisodeRunnable through
     * EnqueueTimeUpdater) and moves the next-episode fields on to the episode after it.
     */
    public void playNextEpisode(long ms) {
        String url = nextEpisodeUrl;
        // No next episode: the pending refresh is dropped and the spinner removed, leaving the
        // screen as it is.
        if (url == null || url.isEmpty()) {
            pendingUiRefresh = false;
            hideLoadingOverlay();
            return;
        }
        if (nextEpisodeTitle != null && !nextEpisodeTitle.isEmpty()) mediaTitle = nextEpisodeTitle;
        // An empty next id keeps the current ids, and the successor lookup below then starts from
        // the old episode.
        if (nextEpisodeStreamId != null && !nextEpisodeStreamId.isEmpty()) {
            currentChannelId = nextEpisodeStreamId;
            streamId = nextEpisodeStreamId;
        }
        contentUrl = url;
        startPosition = ms;
        // Per-stream retry and watchdog state restarts for the new episode before it loads.
        resetSession();
        showLoadingOverlay();
        // EnqueueTimeUpdater receives the resolved url together with the start position ms.
        loadUrl(url, new EnqueueTimeUpdater(this, ms));

        ChannelItem following = null;
        // Finds the episode now playing by id and takes the one after it in list order; no match
        // or the last episode leaves the next fields null.
        for (int i = 0; i < channelEpisodeItems.size(); i++) {
            if (channelEpisodeItems.get(i).channelId.equals(currentChannelId)) {
                if (i + 1 < channelEpisodeItems.size()) following = channelEpisodeItems.get(i + 1);
                break;
            }
        }
        if (following != null) {
            nextEpisodeUrl = following.streamUrl;
            nextEpisodeTitle = following.channelName;
            nextEpisodeStreamId = following.channelId;
        } else {
            nextEpisodeUrl = null;
            nextEpisodeTitle = null;
            nextEpisodeStreamId = null;
        }
        // PlayerWatchdogRunnable kind 1 runs synchronously to update the button for the new next
        // episode.
        refreshNextEpisodeButton();
    }

    public void refreshNextEpisodeButton() {
        new PlayerWatchdogRunnable(1, this).run();
    }

    // ── Track pickers ────────────────────────────────────────────────────

    /** Audio pick from PlayerMenuClickListener: candidates hold (groupIndex, trackIndex, Format). */
    @SuppressWarnings("unchecked")
    public static Object selectAudioTrack(int which, PlayerActivity activity, ArrayList candidates) {
        // An out-of-range row or a missing player changes nothing; Unit.INSTANCE is the Kotlin
        // callback's return value.
        ExoPlayer activePlayer = activity.player;
        if (activePlayer == null || which < 0 || which >= candidates.size()) return Unit.INSTANCE;
        kotlin.Triple<Integer, Integer, Format> candidate = (kotlin.Triple<Integer, Integer, Format>) candidates.get(which);
        List<Tracks.Group> groups = activePlayer.getCurrentTracks().getGroups();
        int groupIndex = candidate.getFirst();
        // The group index is checked against the tracks now loaded, which may differ from when the
        // menu was built.
        if (groupIndex >= groups.size()) return Unit.INSTANCE;
        Tracks.Group group = groups.get(groupIndex);
        // setOverrideForType replaces any earlier audio override with this group and track.
        activePlayer.setTrackSelectionParameters(activePlayer.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), candidate.getSecond()))
                .build());
        // The language is remembered only when the format has one and a memory key exists;
        // readExtras applies it next time.
        String language = candidate.getThird().language;
        if (language != null && activity.audioMemoryKey != null && !activity.audioMemoryKey.isEmpty()) {
            activity.audioChoices().edit().putString(activity.audioMemoryKey, language).apply();
        }
        Log.d(TAG, "Audio track selected: " + which + " (" + language + ")");
        return Unit.INSTANCE;
    }

    /** Subtitle pick from SubtitleMenuClickListener: row 0 turns text off, row n is candidate n-1. */
    @SuppressWarnings("unchecked")
    public static Object selectSubtitleTrack(int which, PlayerActivity activity, ArrayList candidates) {
        ExoPlayer activePlayer = activity.player;
        if (activePlayer == null) return Unit.INSTANCE;
        TrackSelectionParameters.Builder params = activePlayer.getTrackSelectionParameters().buildUpon();
        // Row 0, and any row beyond the list, disables text tracks.
        if (which <= 0 || which > candidates.size()) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            Log.d(TAG, "Subtitles disabled");
        } else {
            // Rows are shifted by one because row 0 is the off entry.
            kotlin.Triple<Integer, Integer, Format> candidate = (kotlin.Triple<Integer, Integer, Format>) candidates.get(which - 1);
            List<Tracks.Group> groups = activePlayer.getCurrentTracks().getGroups();
            int groupIndex = candidate.getFirst();
            if (groupIndex >= groups.size()) return Unit.INSTANCE;
            // Text is re-enabled here, since an earlier off choice disabled it.
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(groups.get(groupIndex).getMediaTrackGroup(),
                            candidate.getSecond()));
            Log.d(TAG, "Subtitle track selected: " + which);
        }
        activePlayer.setTrackSelectionParameters(params.build());
        return Unit.INSTANCE;
    }

    // ── EPG ──────────────────────────────────────────────────────────────

    /** The EPG url of the channel playing: epg_base_url with its stream id. */
    public String epgUrl() {
        if (epgBaseUrl == null || epgBaseUrl.isEmpty() || currentChannelId == null || currentChannelId.isEmpty()) {
            return null;
        }
        return epgBaseUrl + (epgBaseUrl.contains("?") ? "&" : "?") + "stream_id=" + currentChannelId;
    }

    /** Shows the top overlay and fetches now/next for the channel playing (EpgFetchCoroutine). */
    public void startEpgFetch() {
        // Only live TV with a top overlay in the layout shows EPG.
        if (!isLiveTv || topOverlay == null) return;
        if (epgChannelNameView != null) epgChannelNameView.setText(mediaTitle != null ? mediaTitle : "");
        // Labels fall back to "Now" and "Next" when the intent gave none.
        if (epgNowLabelView != null) epgNowLabelView.setText(epgNowLabel != null ? epgNowLabel : "Now");
        if (epgNextLabelView != null) epgNextLabelView.setText(epgNextLabel != null ? epgNextLabel : "Next");
        final String url = epgUrl();
        // Without an EPG url or scope, the overlay shows the no-EPG text with both programme
        // blocks hidden, and hides after 10 s like the normal path.
        if (url == null || epgScope == null) {
            if (noEpgView != null) {
                noEpgView.setText(noEpgText != null ? noEpgText : "");
                noEpgView.setVisibility(View.VISIBLE);
            }
            if (epgNowBlock != null) epgNowBlock.setVisibility(View.GONE);
            if (epgNextBlock != null) epgNextBlock.setVisibility(View.GONE);
            topOverlay.setVisibility(View.VISIBLE);
            mainHandler.removeCallbacks(topOverlayHideTask);
            mainHandler.postDelayed(topOverlayHideTask, 10_000L);
            return;
        }
        topOverlay.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacks(topOverlayHideTask);
        mainHandler.postDelayed(topOverlayHideTask, 10_000L);
        final PlayerActivity activity = this;
        Function2<CoroutineScope, Continuation<? super Unit>, Object> block =
                (scope, continuation) -> EpgFetchCoroutineKt.epgFetchCoroutine(url, activity, continuation);
        // Launched on IO; a new zap starts another fetch, and all fetches stop when onDestroy
        // cancels the scope.
        BuildersKt.launch(epgScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, block);
    }

    /**
     * Also run by topOverlayHideTask 10 s after the overlay is shown.
     */
    public void hideTopOverlay() {
        if (topOverlay != null) topOverlay.setVisibility(View.GONE);
    }

    /**
     * The programme on air now and the one after it, from XMLTV text
     * (programme start/stop "yyyyMMddHHmmss Z" and its title).
     */
    public static Pair<EpgProgram, EpgProgram> parseEpgPrograms(PlayerActivity activity, String xml) {
        // Two formatters because XMLTV times may or may not carry a zone offset after the 14
        // digits.
        ArrayList<EpgProgram> programs = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        SimpleDateFormat fmtNoZone = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            long start = 0L;
            long end = 0L;
            String title = null;
            boolean inProgramme = false;
            // Pull-parser loop: a programme start tag records its times, its first title is taken,
            // and its end tag stores the programme.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("programme".equals(name)) {
                        inProgramme = true;
                        // Unparsable or missing times become 0, which rejects the programme at its
                        // end tag.
                        start = parseXmltvTime(parser.getAttributeValue(null, "start"), fmt, fmtNoZone);
                        end = parseXmltvTime(parser.getAttributeValue(null, "stop"), fmt, fmtNoZone);
                        title = null;
                    } else if (inProgramme && "title".equals(name) && title == null) {
                        title = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                    inProgramme = false;
                    // Kept only with a positive start and an end after the start.
                    if (start > 0 && end > start) {
                        programs.add(new EpgProgram(start, end, title != null ? title.trim() : ""));
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Any parser failure becomes an IllegalArgumentException for the caller, and no
            // partial list is returned.
            throw new IllegalArgumentException("EPG XML no v\u00e1lido: " + e.getMessage(), e);
        }
        long now = System.currentTimeMillis();
        EpgProgram current = null;
        for (EpgProgram program : programs) {
            // Current is the first programme, in document order, whose half-open span covers now.
            if (program.start <= now && now < program.end) {
                current = program;
                break;
            }
        }
        // Next is the earliest start at or after the current programme's end, or after now when
        // nothing is on air: at 20:30, with 20:00–21:00 and 21:00–22:00 listed, the first is
        // current and the second next.
        long after = current != null ? current.end : now;
        EpgProgram next = null;
        for (EpgProgram program : programs) {
            if (program != current && program.start >= after && (next == null || program.start < next.start)) {
                next = program;
            }
        }
        return new Pair<>(current, next);
    }

    private static long parseXmltvTime(String value, SimpleDateFormat withZone, SimpleDateFormat withoutZone) {
        if (value == null) return 0L;
        try {
            // Longer than 14 characters means an offset follows, as in 14 digits, a space and
            // "+0100"; otherwise the time is read in the device's default zone.
            Date date = value.trim().length() > 14 ? withZone.parse(value.trim()) : withoutZone.parse(value.trim());
            return date != null ? date.getTime() : 0L;
        } catch (Exception e) {
            // Parse errors give 0, which the caller treats as invalid.
            return 0L;
        }
    }

    // ── Listeners ────────────────────────────────────────────────────────

    /** Player events of the session player. */
    public final class SessionListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Events arriving after releasePlayer find no player and are ignored.
            ExoPlayer activePlayer = player;
            if (activePlayer == null) return;
            switch (state) {
                case Player.STATE_BUFFERING:
                    // Live buffering restarts the stall deadline: 15 s while still initial, 8 s
                    // for later rebuffers.
                    if (isLiveTv) {
                        mainHandler.removeCallbacks(stallCheck);
                        mainHandler.postDelayed(stallCheck, isInitialBuffering ? 15_000L : 8_000L);
                    } else if (!vodFailed) {
                        if (vodStallCheck != null) mainHandler.removeCallbacks(vodStallCheck);
                        vodStallCheck = new ReopenStreamRunnable(PlayerActivity.this, activePlayer.getCurrentPosition());
                        mainHandler.postDelayed(vodStallCheck, 20_000L);
                    }
                    break;
                case Player.STATE_READY:
                    // Ready cancels both stall checks and resets the retry and reconnect budgets.
                    mainHandler.removeCallbacks(stallCheck);
                    if (vodStallCheck != null) mainHandler.removeCallbacks(vodStallCheck);
                    // An adopted player that is still held keeps its spinner until
                    // FullscreenResumeRunnable releases it.
                    if (!bufferPaused) hideLoadingOverlay();
                    isInitialBuffering = false;
                    isRecovering = false;
                    retryCount = 0;
                    vodReconnects = 0;
                    // A live HLS channel that reaches ready on its .ts variant is remembered, so
                    // later starts skip HLS for 7 days.
                    if (isLiveTv && formatResolved && currentStreamUrl != null && !isHls(currentStreamUrl)
                            && contentUrl != null && isHls(contentUrl)) {
                        StreamFormatMemory.rememberTsOnly(PlayerActivity.this, currentStreamUrl);
                    }
                    // The episode UI refresh waits for ready and runs as a separate message.
                    if (pendingUiRefresh) {
                        mainHandler.post(new PlayerWatchdogRunnable(2, PlayerActivity.this));
                    }
                    break;
                case Player.STATE_ENDED:
                    // An ended live stream is handled as a failure and retried.
                    if (isLiveTv) {
                        restartPlayback(true);
                    } else if (autoplayNextEpisode && nextEpisodeUrl != null && !nextEpisodeUrl.isEmpty()) {
                        pendingUiRefresh = true;
                        // The next episode resumes from its stored position, or 0 when none was
                        // stored.
                        Long start = nextEpisodeStreamId != null ? episodeStartPositions.get(nextEpisodeStreamId) : null;
                        playNextEpisode(start != null ? start : 0L);
                    } else {
                        // Without autoplay or a next episode, PlayerWatchdogRunnable kind 0
                        // handles the end.
                        mainHandler.post(new PlayerWatchdogRunnable(0, PlayerActivity.this));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            firstFrameRendered = true;
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "\u274c Error de reproducci\u00f3n " + error.getErrorCodeName() + ": " + error.getMessage());
            // No recovery once the activity is finishing.
            if (isFinishing()) return;
            if (isLiveTv) {
                String url = currentStreamUrl;
                // The remembered .ts stopped working: forget it and go back to the HLS url.
                if (url != null && !isHls(url) && contentUrl != null && isHls(contentUrl)
                        && isRememberedTsOnly(contentUrl)) {
                    StreamFormatMemory.forgetTsOnly(PlayerActivity.this, url);
                    formatResolved = false;
                }
                int code = error.errorCode;
                // Parsing failures and bad HTTP status are the errors for which the .ts switch is
                // attempted.
                boolean hlsBroken = code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                        || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                        || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                        || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                        || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
                // When the error is of another kind or no switch is possible, a plain forced
                // restart follows.
                if (!(hlsBroken && tryRecover("Error HLS (" + error.getErrorCodeName() + ")", false))) {
                    restartPlayback(true);
                }
                return;
            }
            // A given-up title ignores later errors.
            if (vodFailed) return;
            vodReconnects++;
            // Errors 1 to 5 reconnect; the sixth exceeds MAX_VOD_RECONNECTS and gives the title
            // up.
            if (vodReconnects > MAX_VOD_RECONNECTS) {
                vodFailed = true;
                pendingUiRefresh = false;
                hideLoadingOverlay();
                Toast.makeText(PlayerActivity.this, label("playback_error", "No se pudo reproducir el contenido"),
                        Toast.LENGTH_LONG).show();
                // PlayerWatchdogRunnable kind 0 runs 3 s later, leaving the toast on screen
                // meanwhile.
                mainHandler.postDelayed(new PlayerWatchdogRunnable(0, PlayerActivity.this), 3000L);
                return;
            }
            ExoPlayer activePlayer = player;
            // The position comes from the player when present, floored at 0; otherwise
            // startPosition is used.
            long position = activePlayer != null ? Math.max(0L, activePlayer.getCurrentPosition()) : startPosition;
            String url = currentStreamUrl != null ? currentStreamUrl : contentUrl;
            seekRecoveryPending = true;
            showLoadingOverlay();
            // The url is resolved again, then VodReconnectScheduler reopens it at position.
            loadUrl(url, new VodReconnectScheduler(PlayerActivity.this, position));
        }
    }

    /** Load bookkeeping for the HLS token watch. */
    public final class SessionAnalytics implements AnalyticsListener {
        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo,
                                    MediaLoadData mediaLoadData) {
            // elapsedRealtime clock, so readers must compare it with that same clock, not uptime.
            lastSuccessfulRequestMs = SystemClock.elapsedRealtime();
        }

        @Override
        public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
            // Dropped frames are only logged; no recovery reacts to them.
            Log.d(TAG, "Frames perdidos: " + droppedFrames + " en " + elapsedMs + "ms");
        }
    }
}
