/*
 * Shows the picked photos one at a time and mirrors each one on the DLNA renderer. onCreate builds
 * an AVTransportController from the intent extras and the DlnaManager renderer, fills the
 * thumbnail strip from MediaSelection.photoItems and shows index 0. After that, each move changes
 * currentPosition, the strip, the page indicator and playUri, then calls showImage, which loads
 * the image with Glide and sends it to the renderer. A move can come from a swipe
 * (ImageShowTouchListener), a thumbnail tap (ImageShowItemClickListener) or the slideshow timer.
 * Back press and onDestroy stop the renderer, but onDestroy skips that stop after a DlnaPlayStop
 * event.
 */
package com.gardelia.dlna.activity.photo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.dlna.activity.BaseDlnaActivity;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.rtcp.RtcpStatus;
import com.talrarex.client.rtcp.status.DlnaStatus;
import com.talrarex.client.view.toast.ToastCustom;

import app.dlna.DlnaManager;
import app.dlna.MediaSelection;
import app.media.adapter.ImageCardAdapter;
import app.dlna.control.AVTransportController;
import app.dlna.control.MetaDataBuilder;
import app.dlna.core.model.DeviceEntry;
import app.dlna.core.model.DlnaItem;

import java.util.Objects;

import org.fourthline.cling.android.AndroidUpnpService;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Full-screen viewer that steps through MediaSelection.photoItems, showing each image locally and
 * sending the same item to the DLNA renderer. currentPosition indexes both MediaSelection.photoItems
 * and the thumbnail list.
 */
public class ImageShowActivity extends BaseDlnaActivity implements View.OnClickListener {
    private static final String TAG = ImageShowActivity.class.getSimpleName();
    /**
     * X of the last ACTION_DOWN on the large image, written and read by ImageShowTouchListener;
     * every swipe distance is measured from it.
     */
    float touchDownX;
    /**
     * Horizontal distance a move must exceed to count as a swipe; onCreate sets it to three times
     * the system touch slop.
     */
    float touchSlop;
    private ImageView closeButton;
    private ImageView imageTouchView;
    private RecyclerView thumbnailList;
    /**
     * URI of the image on screen. showImage sends this field, not its argument, to the renderer,
     * so each caller sets it before calling showImage.
     */
    String playUri = null;
    ImageCardAdapter thumbnailAdapter;
    TextView pageIndicator;
    /**
     * Index of the shown photo, used for both MediaSelection.photoItems and the thumbnail adapter;
     * the step methods test the ends before moving it.
     */
    int currentPosition;
    TextView slideshowToggle;
    /**
     * MIME type taken from the intent and passed to every dlnaController.play call.
     */
    private String contentFormatMimeType = "";
    private String metaData = "";
    private DeviceEntry device = null;
    private AVTransportController dlnaController = null;
    private AndroidUpnpService upnpService = null;
    /**
     * True while slideshow ticks are queued; it is reset together with the toggle's label and icon
     * when the slideshow stops.
     */
    boolean isSlideshowPlaying = false;
    /**
     * Debounces swipes: each qualifying move cancels the pending step and posts a new one 50 ms
     * later.
     */
    Handler swipeHandler = new Handler();
    Handler slideshowHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            // Message 1000 is the slideshow tick. If showNextImage did not hit the last photo, the
            // next tick is posted 5000 ms later; at the last photo showNextImage has already
            // stopped the slideshow, so nothing is reposted. With three photos starting at index
            // 0, the ticks at 5 s and 10 s show indexes 1 and 2, and the tick at 15 s stops.
            if (msg.what == 1000) {
                result = showNextImage(ImageShowActivity.this);
                if (!result) {
                    slideshowHandler.sendEmptyMessageDelayed(1000, 5000);
                }
            }
            return false;
        }
    });

    /**
     * Advances one photo, or stops the slideshow at the end, and returns true when it stopped. The
     * end test uses size − 1, so with 5 photos index 4 stops. With an empty list, 0 ≥ −1 also
     * stops instead of reading past the list. currentPosition is incremented inside the
     * setSelectedPosition call, so the adapter, the scroll and the indicator all use the new
     * index.
     */
    static boolean showNextImage(ImageShowActivity activity) {
        boolean stopAtLast = activity.currentPosition >= MediaSelection.photoItems.size() - 1;
        if (stopAtLast) {
            ToastCustom.showToast(activity, activity.getString(R.string.last_img_stop_play));
            activity.isSlideshowPlaying = false;
            activity.slideshowToggle.setText(R.string.auto_play);
            Drawable icon = activity.getResources().getDrawable(R.drawable.ico_play_cur);
            activity.slideshowToggle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            activity.slideshowHandler.removeCallbacksAndMessages(null);
        } else {
            activity.thumbnailAdapter.setSelectedPosition(++activity.currentPosition);
            activity.thumbnailList.scrollToPosition(activity.currentPosition);
            activity.thumbnailAdapter.notifyDataSetChanged();
            activity.pageIndicator.setText((activity.currentPosition + 1) + "/" + MediaSelection.photoItems.size());
            activity.playUri = MediaSelection.photoItems.get(activity.currentPosition).getDidlObject()
                    .getFirstResource().getValue();
            // An empty first-resource value leaves the old image on screen and sends nothing to
            // the renderer, although the index and indicator have already moved.
            if (!TextUtils.isEmpty(activity.playUri)) {
                activity.showImage(activity.playUri);
            }
        }
        return stopAtLast;
    }

    /**
     * Steps one photo back and returns true at index 0. At the first photo it only shows a toast;
     * unlike the end case in showNextImage, it leaves the slideshow state alone.
     */
    static boolean showPreviousImage(ImageShowActivity activity) {
        boolean stopAtFirst = activity.currentPosition == 0;
        if (stopAtFirst) {
            ToastCustom.showToast(activity, activity.getString(R.string.tip_first_title));
        } else {
            activity.thumbnailAdapter.setSelectedPosition(--activity.currentPosition);
            activity.thumbnailList.scrollToPosition(activity.currentPosition);
            activity.thumbnailAdapter.notifyDataSetChanged();
            activity.pageIndicator.setText((activity.currentPosition + 1) + "/" + MediaSelection.photoItems.size());
            activity.playUri = MediaSelection.photoItems.get(activity.currentPosition).getDidlObject()
                    .getFirstResource().getValue();
            if (!TextUtils.isEmpty(activity.playUri)) {
                activity.showImage(activity.playUri);
            }
        }
        return stopAtFirst;
    }

    /**
     * Loads imagePath into the large view with Glide, caching all versions on disk and showing a
     * 10% thumbnail first, then points the renderer at the same photo. The renderer URL comes from
     * playUri and Constant.ssrc through withSsrc, and the metadata from the DlnaItem at
     * currentPosition, so playUri and currentPosition must already describe the same item.
     */
    final void showImage(String imagePath) {
        LogUtils.d(TAG, "showImage url = " + imagePath + "  mCurrentPosition = " + currentPosition);
        com.bumptech.glide.Glide.with(DlnaManager.getInstance(XbhApplication.getInstance()).getApplication())
                .load(imagePath)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .listener(new ImageLoadListener(this))
                .into(imageTouchView);
        try {
            MetaDataBuilder builder = new MetaDataBuilder();
            String combinedUrl = androidx.constraintlayout.motion.widget.b.withSsrc(playUri, Constant.ssrc);
            DlnaItem dlnaItem = MediaSelection.photoItems.get(currentPosition);
            dlnaController.setAVTransportUri(combinedUrl, builder.build(dlnaItem));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // play sits outside the try, so it is sent even when building the metadata or setting the
        // URI threw.
        dlnaController.play(contentFormatMimeType);
    }

    /**
     * Handles the DlnaPlayStop event. Setting playStopped makes onDestroy skip the stop call on
     * dlnaController, since playback has already ended on the renderer.
     */
    @Subscriber(tag = "DlnaPlayStop")
    public void handlePlayStop(String stop) {
        playStopped = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; then the slideshow is cleared and the renderer stopped
        // here directly. Nulling dlnaController keeps onDestroy from stopping it a second time.
        super.onBackPressed();
        if (slideshowHandler != null) {
            slideshowHandler.removeCallbacksAndMessages(null);
        }

        if (dlnaController != null) {
            dlnaController.stop(true);
            dlnaController = null;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        final ViewConfiguration vc = ViewConfiguration.get(this);
        // The tripled slop makes a swipe deliberate: with a system slop of 24 px, a move has to
        // exceed 72 px.
        touchSlop = vc.getScaledTouchSlop() * 3;
        thumbnailList = findViewById(R.id.rv_thumbnails);
        closeButton = findViewById(R.id.tv_left);
        slideshowToggle = findViewById(R.id.tv_auto_play);
        imageTouchView = findViewById(R.id.iv_current);
        imageTouchView.setOnTouchListener(new ImageShowTouchListener(this));
        pageIndicator = findViewById(R.id.tv_current_pos);
        findViewById(R.id.play_btn).setOnClickListener(this);
        closeButton.setOnClickListener(this);
        Intent intent = getIntent();
        playUri = intent.getStringExtra("playURI");
        LogUtils.d(TAG, "playUri = " + playUri + " and combine url "
                + androidx.constraintlayout.motion.widget.b.withSsrc(playUri, Constant.ssrc));
        device = DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer();
        upnpService = DlnaManager.getInstance(XbhApplication.getInstance()).getUpnpService();
        contentFormatMimeType = intent.getStringExtra("currentContentFormatMimeType");
        metaData = intent.getStringExtra("metaData");
        // The controller is built with the URL for the intent's playUri; showImage(playUri) at the
        // end of onCreate sets the URI again, this time with the metadata of photoItems.get(0).
        dlnaController = new AVTransportController(
                ImageShowActivity.this,
                1,
                device,
                upnpService,
                androidx.constraintlayout.motion.widget.b.withSsrc(playUri, Constant.ssrc),
                metaData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailAdapter = new ImageCardAdapter();
        thumbnailList.setAdapter(thumbnailAdapter);
        ((SimpleItemAnimator) Objects.requireNonNull(thumbnailList.getItemAnimator())).setSupportsChangeAnimations(false);
        thumbnailAdapter.setOnItemClickListener(new ImageShowItemClickListener(this));
        // The strip is filled from MediaSelection.photoItems, so thumbnail i is photo i and
        // currentPosition can index both.
        thumbnailAdapter.setNewInstance(MediaSelection.photoItems);
        // Always starts at index 0, so the playURI extra must be the URI of
        // MediaSelection.photoItems.get(0).
        currentPosition = 0;
        thumbnailAdapter.setSelectedPosition(0);
        pageIndicator.setText((currentPosition + 1) + "/" + MediaSelection.photoItems.size());
        thumbnailAdapter.notifyDataSetChanged();
        showImage(playUri);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles the slideshow. Starting posts only the first tick, 5000 ms out, and
            // handleMessage re-posts each later one. Stopping removes every pending message on
            // slideshowHandler.
            case R.id.play_btn:
                if (isSlideshowPlaying) {
                    isSlideshowPlaying = false;
                    slideshowToggle.setText(R.string.auto_play);
                    Drawable icon = getResources().getDrawable(R.drawable.ico_play_cur);
                    slideshowToggle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    slideshowHandler.removeCallbacksAndMessages(null);
                } else {
                    slideshowHandler.sendEmptyMessageDelayed(1000, 5000L);
                    isSlideshowPlaying = true;
                    slideshowToggle.setText(R.string.pause_play);
                    Drawable icon = getResources().getDrawable(R.drawable.ico_play_pause_cur);
                    slideshowToggle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
                break;
            // Close only finishes; onDestroy then clears the slideshow and stops the renderer.
            case R.id.tv_left:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the DLNA state as matched while this viewer is in front and broadcasts
        // DlnaStateUpdate; onDestroy sets NOT_MATCH and broadcasts again.
        RtcpStatus.dlnaStatus = DlnaStatus.MATCHED;
        EventBus.getDefault().post("", "DlnaStateUpdate");
    }

    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy");
        // After a DlnaPlayStop event the controller is not stopped again. After onBackPressed,
        // dlnaController is already null, so this block does nothing.
        if (!playStopped) {
            if (slideshowHandler != null) {
                slideshowHandler.removeCallbacksAndMessages(null);
            }

            if (dlnaController != null) {
                dlnaController.stop(true);
                dlnaController = null;
            }
        }
        // Drops any queued swipe step, so showNextImage or showPreviousImage cannot run on a
        // destroyed activity.
        swipeHandler.removeCallbacksAndMessages(null);
        RtcpStatus.dlnaStatus = DlnaStatus.NOT_MATCH;
        EventBus.getDefault().post("", "DlnaStateUpdate");
        // Cleared here whatever playStopped says, so no slideshow tick outlives the activity.
        slideshowHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends the slideshow and resets the toggle, so photos never advance in the
        // background; the user has to restart it by hand.
        isSlideshowPlaying = false;
        slideshowToggle.setText(R.string.auto_play);
        Drawable icon = getResources().getDrawable(R.drawable.ico_play_cur);
        slideshowToggle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        slideshowHandler.removeCallbacksAndMessages(null);
    }
}
