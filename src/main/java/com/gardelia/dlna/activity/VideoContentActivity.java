/*
 * Shows the media server's videos in a four-column grid and opens the picked video in AVActivity.
 * onStart reloads only for a new or changed server: it shows a loading popup, and 200 ms later
 * loadContent browses the ContentDirectory root into items. The handler gets message 1 from each
 * browse. On the first it looks for a container titled "Videos" and browses into it; on later ones
 * it drops folders, fills the adapter and closes the popup. The play button, enabled by
 * VideoItemClickListener, copies items into MediaSelection.videoItems and passes the selected
 * entry's URI, mime type and metadata to AVActivity.
 */
package com.gardelia.dlna.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.XPopup.Builder;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.view.toast.ToastCustom;

import app.common.util.text.TextBuilder;
import app.dlna.DlnaManager;
import app.dlna.MediaSelection;
import app.media.adapter.VideoAdapter;
import app.dlna.core.browse.BrowseAction;
import app.dlna.control.MetaDataBuilder;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

/**
 * Search for video files and demonstrate how to put them into a play queue
 */
public class VideoContentActivity extends BaseDlnaActivity implements
    View.OnClickListener {

  /**
   * Package-visible so that VideoItemClickListener can change its background and whether it can be
   * clicked.
   */
  TextView playButton;
  private ImageView closeButton;
  private RecyclerView recyclerView;
  private AndroidUpnpService upnpService;

  private Map<Integer, ArrayList<DlnaItem>> contentCache;
  /**
   * Server string from the last loadContent; an empty or different value makes onStart reload.
   */
  private String deviceId;
  /**
   * Shared with every BrowseAction, which writes the listing that the handler later reads.
   */
  private ArrayList<DlnaItem> items = new ArrayList<DlnaItem>();
  private String mimeType = "";

  /**
   * Number of browse results since loadContent reset it to 0; the value 1 marks the root listing.
   */
  private Integer loadCount = 0;
  VideoAdapter adapter = null;
  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        loadCount++;
        // A copy of the list, so filtering out containers below leaves items unchanged.
        ArrayList<DlnaItem> adapterItems = new ArrayList<>(items);
        if (loadCount == 1) {
          // find videos
          boolean browsed = false;
          for (DlnaItem item : adapterItems) {
            if (item.isContainer()) {
              // Exact title match; without a "Videos" container the adapter is never filled and
              // the popup is closed below.
              if ("Videos".equals(item.toString())) {
                // The result of this folder browse arrives as the second message and goes to the
                // else branch.
                upnpService
                    .getControlPoint()
                    .execute(
                        new BrowseAction(VideoContentActivity.this, item.getId(), item.getParentId(), items, handler));
                browsed = true;
                break;
              }
            }
          }
          if (!browsed) {
            dismissLoading();
          }
        } else {
          // The grid shows video cards only: a folder entry has no resource to show or play.
          adapterItems.removeIf(item -> item.isContainer());
          // For example, a folder holding 3 videos and 1 subfolder gives the grid 3 cards.
          adapter.replaceItems(adapterItems);
          dismissLoading();
        }
      }
      super.handleMessage(msg);
    }
  };
  /**
   * Set only while the popup is open; cleared by dismissLoading so that onStart creates a new
   * popup on the next reload.
   */
  LoadingPopupView loadingPopup = null;

  private void dismissLoading() {
    BasePopupView pop = loadingPopup;
    if (pop != null) {
      pop.dismiss();
      loadingPopup = null;
    }
  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.content_directory_action_back:
        finish();
        break;
      case R.id.content_directory_action_play_video:
        // With no selected card, the tap is ignored.
        if (adapter.getSelectedPosition() == -1) {
          return;
        }
        // The adapter's selected position is stored in MediaSelection and then used as an index
        // into items.
        MediaSelection.videoIndex = adapter.getSelectedPosition();
        DlnaItem selected = items.get(MediaSelection.videoIndex);
        // The first resource is used directly. The checks below stop playback when its protocol
        // info has no mime type or no type part.
        final Res resource = selected.getItem().getResources().get(0);

        ProtocolInfo info = resource.getProtocolInfo();
        MimeType mime = info.getContentFormatMimeType();
        if (mime == null) {
          return;
        }
        if (mime.getType() == null) {
          return;
        }
        mimeType = mime.toString();
        // The whole list goes into the shared video queue, and videoIndex marks the selected
        // entry.
        MediaSelection.videoItems.clear();
        MediaSelection.videoItems.addAll(items);
        Intent intent = new Intent(VideoContentActivity.this,
            AVActivity.class);
        intent.putExtra("name", selected.toString());
        intent.putExtra("playURI", selected.getItem().getFirstResource().getValue());
        intent.putExtra("resourceId", selected.getResourceId());
        intent.putExtra("currentContentFormatMimeType", mimeType);

        // If building the metadata throws, the trace is printed and AVActivity is still started
        // without metaData.
        try {
          String metaData = new MetaDataBuilder().build(selected);
          intent.putExtra("metaData", metaData);
        } catch (Exception e) {
          e.printStackTrace();
        }
        startActivity(intent);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_video_view);
    playButton = findViewById(R.id.content_directory_action_play_video);
    playButton.setOnClickListener(this);
    recyclerView = findViewById(R.id.dlna_video_rv);
    // The button starts grey and can't be clicked until a card is selected.
    playButton.setBackgroundResource(R.drawable.bgw);
    playButton.setClickable(false);
    closeButton = findViewById(R.id.content_directory_action_back);
    closeButton.setOnClickListener(this);
    TextView tv = findViewById(R.id.content_dir_dev_name);
    adapter = new VideoAdapter(this, items);
    recyclerView.setAdapter(adapter);
    GridLayoutManager llm = new GridLayoutManager(this, 4);
    recyclerView.setLayoutManager(llm);
    adapter.setOnItemClickListener(new VideoItemClickListener(this));
  }

  @Override
  protected void onDestroy() {
    // Clears the shared index so that no stale position into this screen's list outlives it.
    MediaSelection.videoIndex = -1;
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Objects.requireNonNull throws if DlnaManager returns no instance. A missing server or
    // renderer only shows a toast and skips loading.
    if (Objects.requireNonNull(DlnaManager.getInstance(XbhApplication
                .getInstance())).getServer() == null
        || DlnaManager.getInstance(XbhApplication.getInstance())
        .getRenderer() == null) {
      ToastCustom.showToast(this, getString(R.string.connect_default_media_server));
      return;
    }

    // TextUtils.isEmpty covers both a null and an empty deviceId, so the first start always loads.
    if (TextUtils.isEmpty(deviceId) || !deviceId
        .equals(DlnaManager.getInstance(XbhApplication.getInstance())
            .getServer().toString())) {
      String loadText = getString(R.string.loading);

      // The popup stays up through back presses and outside touches, and it is destroyed once
      // dismissed.
      if (loadingPopup == null) {
        Builder builder = new Builder(this);
        builder.dismissOnBackPressed(false);
        builder.hasBlurBg(false);
        builder.isDestroyOnDismiss(true);
        builder.dismissOnTouchOutside(false);
        builder.isViewMode(true);
        loadingPopup = (LoadingPopupView) builder
            .asLoading(loadText)
            .show();
      }

      // Browse the server's ContentDirectory after a short delay
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadContent(VideoContentActivity.this);
        }
      }, 200);
    }
  }

  /**
   * Resets loadCount so that the next message is treated as the root listing, then starts browsing
   * at id "0", the ContentDirectory root.
   */
  static void loadContent(final VideoContentActivity activity) {

    activity.loadCount = 0;
    if (activity.contentCache == null) {
      activity.contentCache = new HashMap<Integer, ArrayList<DlnaItem>>();
    } else {
      activity.contentCache.clear();
    }

    activity.upnpService = DlnaManager.getInstance(XbhApplication.getInstance()).getUpnpService();
    Device device = DlnaManager.getInstance(XbhApplication.getInstance()).getServer().getDevice();
    org.jupnp.model.meta.Service contentDirectory = device
        .findService(new UDAServiceType("ContentDirectory"));
    Container container = new Container();
    container.setId("0");
    container.setTitle(TextBuilder.start("Content Directory on ")
        .append(contentDirectory.getDevice().getDisplayString()).toString());
    activity.upnpService.getControlPoint().execute(
        new BrowseAction(activity, contentDirectory, container, activity.items, activity.handler));

    // Recorded right after the browse starts, whether or not a "Videos" folder is found.
    activity.deviceId = DlnaManager.getInstance(XbhApplication.getInstance()).getServer().toString();
  }
}
