/*
 * Remote playback screen that drives a DLNA renderer from this device. onCreate reads the launch
 * intent and builds an AVTransportController for the renderer and UPnP service held by
 * DlnaManager; for audio it hands off to playTrack, which rebuilds the controller from the shared
 * playlist entry at MediaSelection.audioIndex. Position reports arrive as broadcasts: the receiver
 * updates the seek bar and time labels and, for audio, advances to another track by playMode once
 * the position has stayed at the end for several reports. Prev/next clicks and auto-advance all
 * move audioIndex and then pair playTrack with resetProgressUi. The flags allowProgressUpdate,
 * isSeeking and isSuspended decide which reports reach the UI, and onResume/onDestroy publish the
 * DLNA state through RtcpStatus and an EventBus post.
 */
package com.gardelia.dlna.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.b;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.dlna.util.DlnaLogger;
import com.gardelia.dlna.util.TimeUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lxj.xpopup.XPopup;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.cache.SharedPreferencesUtil;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.utils.UiHelper;
import com.talrarex.client.view.MarqueeTextView;
import com.talrarex.client.view.toast.ToastCustom;
import com.talrarex.client.view.xpopup.LoadingWindow;

import app.dlna.DlnaManager;
import app.dlna.MediaSelection;
import app.media.adapter.ThumbnailAdapter;
import app.dlna.control.AVTransportController;
import app.dlna.control.MetaDataBuilder;
import app.dlna.core.model.DeviceEntry;
import app.dlna.core.model.DlnaItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.fourthline.cling.android.AndroidUpnpService;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Remote playback screen for one DLNA renderer. Audio plays from the shared list
 * MediaSelection.audioItems at MediaSelection.audioIndex, with prev/next, play modes and a
 * playlist sheet. Video hides those controls and keeps only play/pause and the seek bar.
 */
public class AVActivity extends BaseDlnaActivity implements View.OnClickListener {
    private static final String TAG = AVActivity.class.getSimpleName();

    private TextView statusText = null;


    private ImageView typeIcon;
    private ImageView playlistButton;
    private ImageView playModeButton;
    private ImageView backButton;
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView nextButton;

    private TextView currentTimeText;
    private TextView durationText;
    private MarqueeTextView titleText;
    private SeekBar progressBar;

    private RecyclerView playlistRecycler;
    private String metaData;
    private String trackName;
    private String playUri;
    /**
     * Track that playCurrentRunnable plays; set by auto-advance and by playTrack to the playlist
     * entry at MediaSelection.audioIndex.
     */
    private DlnaItem currentItem;
    /**
     * Starts empty so the receiver's startsWith("audio") test is false, rather than failing,
     * before any track has loaded.
     */
    private String mimeType = "";

    /**
     * Replaced for every track and stays null when the launch intent lacks data, which is why the
     * click, seek and key handlers test it first.
     */
    private AVTransportController controller = null;
    private DeviceEntry renderer = null;
    /**
     * Cleared while the user drags the seek bar and while prev/next swap tracks; when false the
     * receiver skips all position handling and only dismisses the loading window.
     */
    private boolean allowProgressUpdate = true;
    private AndroidUpnpService upnpService = null;
    private boolean isPlaying;
    /**
     * When true the receiver ignores play updates entirely, and the play/pause button resumes the
     * controller instead of toggling.
     */
    private boolean isSuspended = false;


    private View playlistView = null;

    ThumbnailAdapter playlistAdapter = null;
    private BottomSheetDialog playlistDialog;


    // 0: random, 1: in order, 2: repeat current
    private int playMode = 0;
    /**
     * Set by resetProgressUi and by auto-advance; while true, reports no longer move the bar and
     * no further advance can be queued. Only an audio report with the position off the end clears
     * it.
     */
    private boolean isSeeking = false;
    /**
     * Incremented on reports whose position equals the duration and reset to 0 by every report
     * that is processed further.
     */
    private int durationCount = 0;

    /**
     * Consecutive audio reports sitting at the end of the track; the advance waits until this
     * passes 3, so a single end-position report does not switch tracks.
     */
    private int endCount = 0;

    private Random random = new Random();

    /**
     * Maps playMode 0, 1 and 2 to the mode button icon; onCreate fills it before the first lookup.
     */
    private Map<Integer, Integer> modeIcons;
    private String currentTrackUri = "";

    /**
     * Runs the debounced prev/next runnables; kept apart from delayHandler so that clearing one
     * does not cancel the other's work.
     */
    private Handler uiHandler = new Handler();
    /**
     * Shown at the end of onCreate and cleared by dismissLoading once a play update gets through
     * the receiver.
     */
    private LoadingWindow loadingWindow = null;
    /**
     * Runs auto-advance plays and delayed seeks; onDestroy clears both handlers so nothing fires
     * after teardown.
     */
    private Handler delayHandler = new Handler();
    private ProgressDialog progressDialog = null;

    /**
     * This is the audio state update receiver. We receive DLNA update events from rendering
     * control thru this receiver.
     */
    private BroadcastReceiver playUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only play.update and the two play.error actions are acted on; the other registered
            // actions arrive here and do nothing.
            if ("com.gardelia.dlna.action.play.update".equals(action)) {
                if (isSuspended) {
                    return;
                }

                if (allowProgressUpdate) {
                    Bundle bundle = intent.getExtras();
                    String absTimeStr = bundle.getString("AbsTime");
                    String trackDurationStr = bundle.getString("TrackDuration");
                    String relTimeStr = bundle.getString("RelTime");
                    String trackURI = bundle.getString("TrackURI");

                    // All three time strings are required; AbsTime is used only to spot the
                    // NOT_IMPLEMENTED case further down.
                    if (TextUtils.isEmpty(trackDurationStr) || TextUtils.isEmpty(relTimeStr)
                            || TextUtils.isEmpty(absTimeStr)) {
                        DlnaLogger.info(TAG, "数据为空不处理");
                        return;
                    }
                    // RelTime must be exactly eight characters, such as 00:03:25; any other length
                    // drops the report. The log line prints lengths, not values.
                    if (relTimeStr.length() != 8) {
                        DlnaLogger.info(TAG, new StringBuilder("数据非法 trackDurationStr = ").append(trackDurationStr.length())
                                .append("  &&relTimeStr=  ").append(relTimeStr.length()).toString());

                        return;
                    }
                    int duration = TimeUtils.parseTime(trackDurationStr);
                    int relTime = TimeUtils.parseTime(relTimeStr);
                    if (duration == relTime) {
                        durationCount++;
                        if (durationCount < 1) {
                            DlnaLogger.info(TAG, new StringBuilder("durationCount = ").append(durationCount).toString());
                            return;
                        }
                    }
                    durationCount = 0;
                    // While a seek or track change is pending the bar keeps its place, so a stale
                    // report cannot overwrite the user's drag or the reset to 0; the labels below
                    // still update.
                    if (!isSeeking) {
                        progressBar.setMax(duration);
                        progressBar.setProgress(relTime);
                    }
                    String strDuration = b.formatDuration(duration * 1000);
                    String strRelTime = b.formatDuration(relTime * 1000);
                    durationText.setText(strDuration);
                    currentTimeText.setText(strRelTime);
                    DlnaLogger.info(TAG,
                            "strDuration = " + strDuration + "   && strRelTime =" + strRelTime);
                    // A renderer that answers NOT_IMPLEMENTED with zero times gives nothing to act
                    // on, so end-of-track handling is skipped and the loading window stays up.
                    if (relTime == 0 && duration == 0 && "NOT_IMPLEMENTED".equals(absTimeStr)) {
                        DlnaLogger.info(TAG, "return ");
                        return;
                    }
                    DlnaLogger.info(TAG, new StringBuilder("currentContentFormatMimeType = ").append(mimeType).toString());
                    // Auto-advance applies to audio only; for video the receiver just shows the
                    // position.
                    if (mimeType.startsWith("audio")) {
                        // duration != 0 keeps a 0/0 report from counting as the end. Example: four
                        // reports in a row at 215 of 215 push endCount to 4 and trigger the
                        // switch, while one report at 214 in between resets endCount to 0 and
                        // clears isSeeking.
                        if (duration != 0 && relTime == duration) {
                            endCount++;
                            DlnaLogger.info(TAG, "trackURI == " + trackURI);
                            DlnaLogger.info(TAG, new StringBuilder("currentTrackURI == ").append(currentTrackUri).append("  && AbsTime == ").append(absTimeStr).toString());
                            if (endCount > 3) {
                                // Setting isSeeking here stops later end reports from queuing a
                                // second advance before the new track's reset.
                                if (!isSeeking) {
                                    isSeeking = true;
                                    DlnaLogger.info(TAG, new StringBuilder("currentTrackURI = ").append(currentTrackUri).append(" == AbsTime = ").append(absTimeStr).toString());
                                    DlnaLogger.info(TAG, "切歌 == 确保数据已经完全结束 AbsTime == " + absTimeStr + " ==relTime==  " + relTime
                                            + " == trackDuration =  " + duration);
                                    // Mode 0 picks a random index, which can be the current one;
                                    // mode 1 wraps from the last item to 0; mode 2 replays
                                    // currentItem unchanged. nextInt needs a non-empty audioItems
                                    // list.
                                    switch (playMode) {
                                        case 0:
                                            MediaSelection.audioIndex = random.nextInt(MediaSelection.audioItems.size());
                                            currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                                            delayHandler.postDelayed(playCurrentRunnable, 200);
                                            break;
                                        case 1:
                                            if (MediaSelection.audioIndex >= MediaSelection.audioItems.size() - 1) {
                                                MediaSelection.audioIndex = 0;
                                            } else {
                                                MediaSelection.audioIndex++;
                                            }
                                            currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                                            delayHandler.postDelayed(playCurrentRunnable, 200);
                                            break;
                                        case 2:
                                            delayHandler.postDelayed(playCurrentRunnable, 200);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            isSeeking = false;
                            endCount = 0;
                            DlnaLogger.info(TAG, "not cutting song");
                        }
                    }
                }
                // Reached for every non-suspended play update that passes the checks above, and
                // for every update while progress updates are blocked.
                dismissLoading(AVActivity.this);
            } else if ("com.gardelia.dlna.action.video.play.error".equals(action)
                    || "com.gardelia.dlna.action.audio.play.error".equals(action)) {
                ToastCustom.showToast(AVActivity.this, getString(R.string.error_play_tips));
            }
        }

    };

    /**
     * Plays currentItem and then resets the bar, so the reset's seek to the start goes to the
     * controller playTrack just created.
     */
    private Runnable playCurrentRunnable = new Runnable() {
        @Override
        public void run() {
            playTrack(currentItem);
            resetProgressUi(AVActivity.this);
        }
    };

    /**
     * Mode 0 jumps to a random index; mode 1 steps back, wrapping from 0 to the last item (five
     * items at index 0 go to 4); mode 2 keeps the index and restarts the same track.
     * allowProgressUpdate is held false across the swap.
     */
    private Runnable previousRunnable = new Runnable() {
        @Override
        public void run() {
            if (playMode == 0) {
                allowProgressUpdate = false;
                MediaSelection.audioIndex = random.nextInt(MediaSelection.audioItems.size());
                currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                resetProgressUi(AVActivity.this);
                playTrack(currentItem);
                allowProgressUpdate = true;
            } else {
                allowProgressUpdate = false;
                if (playMode == 1) {
                    if (MediaSelection.audioIndex <= 0) {
                        MediaSelection.audioIndex = MediaSelection.audioItems.size() - 1;
                    } else {
                        MediaSelection.audioIndex--;
                    }
                }
                currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                resetProgressUi(AVActivity.this);
                playTrack(currentItem);
                allowProgressUpdate = true;
            }
        }
    };

    /**
     * Mirror of previousRunnable, except that mode 1 steps forward and wraps from the last item to
     * 0, so five items at index 4 go to 0.
     */
    private Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            if (playMode == 0) {
                allowProgressUpdate = false;
                MediaSelection.audioIndex = random.nextInt(MediaSelection.audioItems.size());
                currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                resetProgressUi(AVActivity.this);
                playTrack(currentItem);
                allowProgressUpdate = true;
            } else {
                allowProgressUpdate = false;
                if (playMode == 1) {
                    if (MediaSelection.audioIndex >= MediaSelection.audioItems.size() - 1) {
                        MediaSelection.audioIndex = 0;
                    } else {
                        MediaSelection.audioIndex++;
                    }
                }
                currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                resetProgressUi(AVActivity.this);
                playTrack(currentItem);
                allowProgressUpdate = true;
            }
        }
    };

    /**
     * Acts on audio_progress_bar only: starting a drag blocks progress updates, and releasing it
     * seeks after 400 ms and then unblocks them.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        @SuppressLint("NonConstantResourceId")
        public void onStopTrackingTouch(SeekBar seekBar) {//结束拖动
            switch (seekBar.getId()) {
                case R.id.audio_progress_bar:
                    if (controller != null) {
                        // The runnable reads the bar's progress when it runs, not at release, and
                        // converts it with TimeUtils.formatTime into the string seek takes. With
                        // no controller nothing is queued and allowProgressUpdate stays false.
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String time = TimeUtils.formatTime(progressBar.getProgress());
                                DlnaLogger.debug(TAG, "SeekBar time:" + time);
                                controller.seek(time);
                                allowProgressUpdate = true;
                            }
                        }, 400);
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {//开始拖动
            switch (seekBar.getId()) {
                case R.id.audio_progress_bar:
                    allowProgressUpdate = false;
                    break;
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {// 拖动过程
            switch (seekBar.getId()) {
                case R.id.audio_progress_bar:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Takes the item's first resource URI, its MIME type and the metadata built from it, releases
     * the old controller, then builds and starts a new one for the renderer and service
     * DlnaManager currently holds. The controls then switch to the audio or video layout.
     * Exceptions are caught and printed, so steps already done before a failure stay done.
     */
    final void playTrack(DlnaItem item) {
        DlnaLogger.info(TAG, new StringBuilder("playAudio = ").append(item.toString()).toString());
        try {
            playUri = item.getDidlObject().getFirstResource().getValue();
            LogUtils.d(TAG, "playAudio path = " + playUri + " and combine path " + b.withSsrc(this.playUri, Constant.ssrc));
            trackName = item.toString();
            item.resolve();
            mimeType = item.getDidlObject().getResources().get(0).getProtocolInfo().getContentFormatMimeType().getType();
            metaData = new MetaDataBuilder().build(item);
            // Any missing piece shows an error toast and leaves the current controller and
            // controls untouched.
            if (this.playUri == null || this.mimeType == null || this.metaData == null) {
                ToastCustom.showToast(AVActivity.this, getString(R.string.error_data_path_tips));
            } else {
                isPlaying = true;
                initProgressDialog();

                renderer = DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer();
                upnpService = DlnaManager.getInstance(XbhApplication.getInstance()).getUpnpService();
                // The previous track's controller stops its position polling.
                if (controller != null) {
                    controller.release(false);
                }
                controller = new AVTransportController(this, 3, renderer,
                        upnpService, b.withSsrc(this.playUri, Constant.ssrc), this.metaData);
                controller.setMimeType(mimeType);

                controller.start();

                titleText.setText(trackName);
                if (mimeType.startsWith("audio")) {
                    statusText.setText(getString(R.string.audio_playing_tips));
                    typeIcon.setImageResource(R.mipmap.duomeiti);
                    playModeButton.setVisibility(View.VISIBLE);
                    playlistButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    // Re-reads the entry at audioIndex so that currentItem matches the index the
                    // prev/next and auto-advance logic walk.
                    currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                } else {
                    statusText.setText(getString(R.string.video_playing_tips));
                    typeIcon.setImageResource(R.mipmap.shipin);
                    playModeButton.setVisibility(View.GONE);
                    playlistButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);

                }
                playPauseButton.setImageResource(R.mipmap.pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_browser);

        typeIcon = findViewById(R.id.audio_play_type_icon);

        playlistButton = findViewById(R.id.audio_play_list_image_view);
        playlistButton.setOnClickListener(this);
        playModeButton = findViewById(R.id.play_model_image_view);
        playModeButton.setOnClickListener(this);
        statusText = findViewById(R.id.av_playing_tips_text_view);

        backButton = findViewById(R.id.audio_play_list_back_image_view);
        prevButton = findViewById(R.id.audio_play_prev_image_view);
        playPauseButton = findViewById(R.id.audio_play_pause_image_view);
        nextButton = findViewById(R.id.audio_play_next_image_view);
        backButton = findViewById(R.id.audio_play_list_back_image_view);
        currentTimeText = findViewById(R.id.audio_current_time_text_view);
        durationText = findViewById(R.id.audio_duration_text_view);
        titleText = findViewById(R.id.audio_title_text_view);
        progressBar = findViewById(R.id.audio_progress_bar);
        progressBar.setOnSeekBarChangeListener(seekBarListener);

        backButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (isPlaying) {
            playPauseButton.setImageResource(R.mipmap.pause);
        } else {
            playPauseButton.setImageResource(R.mipmap.play_audio);
        }

        // Saved mode defaults to 1, in order; a stored value outside 0 to 2 makes modeIcons.get
        // return null, which fails when unboxed for setImageResource.
        playMode = (int) SharedPreferencesUtil.getData("AUDIO_PLAY_MODEL", 1);
        modeIcons = new HashMap<>();
        modeIcons.put(0, R.mipmap.aj9);
        modeIcons.put(1, R.mipmap.aj6);
        modeIcons.put(2, R.mipmap.aj_);
        playModeButton.setImageResource(modeIcons.get(playMode));

        //AVPlaylist

        playlistView = LayoutInflater.from(this).inflate(R.layout.dialog_play, null);
        playlistRecycler = playlistView.findViewById(R.id.av_play_list_view);
        // The sheet's adapter is given MediaSelection.audioItems, the same list audioIndex points
        // into.
        playlistAdapter = new ThumbnailAdapter(this, MediaSelection.audioItems);
        playlistRecycler.setAdapter(playlistAdapter);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));

        playlistAdapter.setOnItemClickListener(new AvItemClickListener(this));

        playlistDialog = new BottomSheetDialog(this);
        playlistDialog.setOnDismissListener(new AvDismissListener(this));
        playlistDialog.setContentView(playlistView);
        playlistDialog.findViewById(R.id.dialog_play_close_layout).setOnClickListener(v -> {
            if (playlistDialog != null && playlistDialog.isShowing()) {
                playlistDialog.dismiss();
            }
        });
        // Clears the bottom sheet container's background so only the inflated layout's own
        // background shows.
        playlistDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        playlistDialog.setCancelable(true);

        // Registers six actions, though the receiver acts on play.update and the two play.error
        // ones only.
        IntentFilter playUpdateFilter = new IntentFilter();
        playUpdateFilter.addAction("com.gardelia.dlna.action.play.update");
        playUpdateFilter.addAction("com.video.play.error");
        playUpdateFilter.addAction("com.connection.failed");
        playUpdateFilter.addAction("com.transport.info");
        playUpdateFilter.addAction("com.gardelia.dlna.action.video.play.error");
        playUpdateFilter.addAction("com.gardelia.dlna.action.audio.play.error");
        registerReceiver(playUpdateReceiver, playUpdateFilter);

        // Expects the playURI, name, currentContentFormatMimeType and metaData extras.
        Intent data = this.getIntent();
        if (data != null) {
            playUri = data.getStringExtra("playURI");
            LogUtils.d(TAG, new StringBuilder("initData path = ").append(playUri).append(" and combine path ").append(b.withSsrc(this.playUri, Constant.ssrc)).toString());
            trackName = data.getStringExtra("name");
            String resourceId = data.getStringExtra("resourceId");
            mimeType = data.getStringExtra("currentContentFormatMimeType");
            metaData = data.getStringExtra("metaData");
            // If any extra is missing, an error toast is shown and controller stays null, leaving
            // the screen up with no playback.
            if (this.playUri == null || this.mimeType == null || this.metaData == null) {
                ToastCustom.showToast(AVActivity.this, getString(R.string.error_data_path_tips));
            } else {
                isPlaying = true;
                initProgressDialog();

                renderer = DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer();
                upnpService = DlnaManager.getInstance(XbhApplication.getInstance()).getUpnpService();
                // For audio, playTrack below builds and starts a fresh controller from the
                // playlist item at MediaSelection.audioIndex, replacing this one.
                controller = new AVTransportController(this, mimeType.startsWith("audio") ? 2 : 3, renderer,
                        upnpService, b.withSsrc(this.playUri, Constant.ssrc), this.metaData);
                controller.setMimeType(mimeType);


                titleText.setText(trackName);
                if (mimeType.startsWith("audio")) {
                    statusText.setText(getString(R.string.audio_playing_tips));
                    typeIcon.setImageResource(R.mipmap.duomeiti);
                    playModeButton.setVisibility(View.VISIBLE);
                    playlistButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    currentItem = MediaSelection.audioItems.get(MediaSelection.audioIndex);
                    playTrack(currentItem);
                } else {
                    statusText.setText(getString(R.string.video_playing_tips));
                    typeIcon.setImageResource(R.mipmap.shipin);
                    playModeButton.setVisibility(View.GONE);
                    playlistButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    // Video starts this controller directly, whereas audio starts inside playTrack
                    // above.
                    controller.start();
                }
                playPauseButton.setImageResource(R.mipmap.pause);
            }
        }

        // Drops any earlier loading window before building a new one.
        if (loadingWindow != null && loadingWindow.isShow()) {
            loadingWindow.dismiss();
        }
        loadingWindow = null;
        // The window can be closed by an outside touch or the back key, as well as by the first
        // update that passes the receiver's checks.
        XPopup.Builder builder = new XPopup.Builder(this);
        builder.hasBlurBg(true);
        builder.isDestroyOnDismiss(true);
        builder.dismissOnTouchOutside(true);
        builder.dismissOnBackPressed(true);
        builder.isViewMode(true);

        LoadingWindow window = new LoadingWindow(this, getString(R.string.loading_msg));
        builder.asCustom(window);
        loadingWindow = (LoadingWindow) window.show();
    }

    /**
     * Builds a cancelable spinner dialog with the loading message; it is called before each
     * controller is created.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.loading_msg));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (playlistDialog != null && playlistDialog.isShowing()) {
            playlistDialog.dismiss();
            playlistDialog = null;
        }
    }

    /**
     * Static helper on the given activity; it nulls the reference so later calls do nothing.
     */
    static void dismissLoading(AVActivity avActivity) {
        if (avActivity.loadingWindow != null && avActivity.loadingWindow.isShow()) {
            avActivity.loadingWindow.dismiss();
        }
        avActivity.loadingWindow = null;
    }

    /**
     * Zeroes both labels and the bar (max 100) and seeks whichever controller is current to the
     * time for progress 0. Setting isSeeking keeps later reports from moving the bar until an
     * audio report shows the position off the end. controller must be non-null.
     */
    static void resetProgressUi(AVActivity activity) {
        activity.isSeeking = true;
        activity.durationText.setText("00:00");
        activity.currentTimeText.setText("00:00");
        activity.progressBar.setMax(100);
        activity.progressBar.setProgress(0);
        String time = TimeUtils.formatTime(activity.progressBar.getProgress());
        DlnaLogger.debug(TAG, "cutSongUI time:" + time);
        activity.controller.seek(time);
    }

    @Subscriber(tag = "DlnaPlayStop")
    public void handlePlayStop(String ssrc) {
        playStopped = true;
        AVActivity.this.finish();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Prev and next skip the fast-click check because they are debounced on their own: each
        // tap clears uiHandler and reposts the runnable 500 ms out, so rapid taps collapse into
        // one track change.
        if (view.getId() != R.id.audio_play_prev_image_view && view.getId() != R.id.audio_play_next_image_view) {
            if (UiHelper.isFastClick()) {
                return;
            }
        }

        switch (view.getId()) {
            case R.id.audio_play_list_image_view:
                if (playlistDialog != null) {
                    playlistDialog.show();
                }
                // Highlights and scrolls to the playing index each time the sheet opens.
                playlistAdapter.setSelectedPosition(MediaSelection.audioIndex);
                playlistAdapter.notifyDataSetChanged();
                playlistRecycler.scrollToPosition(MediaSelection.audioIndex);
                break;
            case R.id.play_model_image_view:
                // Cycles the mode 0 to 1 to 2 and back to 0, saving it under AUDIO_PLAY_MODEL,
                // which onCreate reads back.
                switch (playMode) {
                    case 0:
                        playMode = 1;
                        SharedPreferencesUtil.putData("AUDIO_PLAY_MODEL", 1);
                        playModeButton.setImageResource(modeIcons.get(playMode));
                        break;
                    case 1:
                        playMode = 2;
                        SharedPreferencesUtil.putData("AUDIO_PLAY_MODEL", 2);
                        playModeButton.setImageResource(modeIcons.get(playMode));
                        break;
                    case 2:
                        playMode = 0;
                        SharedPreferencesUtil.putData("AUDIO_PLAY_MODEL", 0);
                        playModeButton.setImageResource(modeIcons.get(playMode));
                        break;
                    default:
                        break;
                }
                break;
            case R.id.audio_play_list_back_image_view:
                finish();
                break;
            case R.id.audio_play_prev_image_view:
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(previousRunnable, 500);
                break;
            case R.id.audio_play_pause_image_view:
                // A suspended session resumes; otherwise isPlaying picks pause or play. With no
                // controller, only the suspended branch changes any state.
                if (isSuspended) {
                    playPauseButton.setImageResource(R.mipmap.pause);
                    if (controller != null) {
                        controller.resume();
                    }
                    isPlaying = true;
                    isSuspended = false;
                } else {
                    if (controller != null) {
                        if (isPlaying) {
                            isPlaying = false;
                            controller.pause();
                            playPauseButton.setImageResource(R.mipmap.play_audio);
                        } else {
                            isPlaying = true;
                            controller.play();
                            playPauseButton.setImageResource(R.mipmap.pause);
                        }
                    }
                }
                break;
            case R.id.audio_play_next_image_view:
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler.postDelayed(nextRunnable, 500);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        delayHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (playStopped == false && controller != null) {
            controller.release(true);
        }
        if (playUpdateReceiver != null) {
            unregisterReceiver(playUpdateReceiver);
            playUpdateReceiver = null;
        }
        AVTransportController.released = true;

        RtcpStatus.dlnaStatus = DlnaStatus.NOT_MATCH;
        EventBus.getDefault().post("", "DlnaStateUpdate");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (UiHelper.isFastClick()) {
                return true;
            }
            if (controller != null) {
                controller.adjustVolume(0);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (UiHelper.isFastClick()) {
                return true;
            }
            if (controller != null) {
                controller.adjustVolume(1);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        AVTransportController.released = false;
        RtcpStatus.dlnaStatus = DlnaStatus.MATCHED;
        EventBus.getDefault().post("", "DlnaStateUpdate");
        super.onResume();
    }

}
