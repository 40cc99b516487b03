/*
 * Lists audio tracks from the media server chosen in DlnaManager and opens the picked track in
 * AVActivity. When the server is new or has changed, onStart shows a loading popup and, 200 ms
 * later, loadContent browses the server's root container into the shared items list. The handler
 * is passed to every BrowseAction and acts on message 1: the first one is used to find the
 * "Audios" container and browse into it, and the next one fills the adapter and closes the popup.
 * Tapping a row enables the play button, which copies the list into MediaSelection.audioItems and
 * passes the selected track's URI, mime type and metadata to AVActivity.
 */
package com.gardelia.dlna.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import app.media.adapter.SingleSelectAdapter;
import app.dlna.core.browse.BrowseAction;
import app.dlna.control.MetaDataBuilder;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

/**
 * Search for audio files and demonstrate how to put them into a play queue
 */
public class AudioContentActivity extends BaseDlnaActivity implements
    View.OnClickListener {

  private ImageView closeButton;
  TextView playButton;
  private RecyclerView recyclerView;
  private AndroidUpnpService upnpService;
  /**
   * toString of the server that loadContent last browsed; onStart compares it with the current
   * server to decide whether to reload.
   */
  private String deviceId;
  /**
   * Written by each BrowseAction and read by the handler; the same list is passed to the adapter
   * at creation and copied into the play queue in onClick.
   */
  private ArrayList<DlnaItem> items = new ArrayList<DlnaItem>();
  private String mimeType = "";

  private Map<Integer, ArrayList<DlnaItem>> contentCache;
  /**
   * Counts message-1 deliveries since the last loadContent: 1 means the root listing has arrived,
   * 2 or more means the folder listing has arrived.
   */
  private Integer loadCount = 0;
  SingleSelectAdapter adapter = null;
  /**
   * Non-null only while a loading popup is open; dismissLoading sets it back to null, so the next
   * reload builds a new popup.
   */
  private LoadingPopupView loadingPopup = null;

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        loadCount++;
        // The handler takes its snapshot before it starts any new browse, so the loop and the
        // adapter work on a copy and not on items itself.
        ArrayList<DlnaItem> adapterItems = new ArrayList<>(items);
        // First delivery: items holds the children of root container "0".
        if (loadCount == 1) {
          // find audios
          boolean browsed = false;
          for (DlnaItem item : adapterItems) {
            if (item.isContainer()) {
              // Matched by exact display title; if no container is named "Audios", the list never
              // reaches the adapter and the loading popup is closed below.
              if ("Audios".equals(item.toString())) {
                // The folder browse reuses items and this handler, so its result comes back as the
                // second message and takes the else branch.
                upnpService
                    .getControlPoint()
                    .execute(
                        new BrowseAction(AudioContentActivity.this,
                            item.getId(), item.getParentId(), items, handler));
                browsed = true;
                break;
              }
            }
          }
          if (!browsed) {
            dismissLoading(AudioContentActivity.this);
          }
        } else {
          // Any later delivery holds the folder's children; they replace the adapter's rows and
          // the loading state ends.
          adapter.replaceItems(adapterItems);
          dismissLoading(AudioContentActivity.this);
        }
      }
      super.handleMessage(msg);
    }
  };

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.content_directory_action_back:
        finish();
        break;
      case R.id.content_directory_action_play:
        // If no row is selected, the button does nothing.
        if (adapter.getSelectedPosition() == -1) {
          return;
        }
        // The adapter's selected position is stored in MediaSelection and then used as an index
        // into items.
        MediaSelection.audioIndex = adapter.getSelectedPosition();
        if (MediaSelection.audioIndex < 0) {
          ToastCustom.showToast(this, getString(R.string.select_at_least_one_file));
          return;
        }
        DlnaItem selected = items.get(MediaSelection.audioIndex);
        // A folder entry carries no resource, so there is nothing to play.
        if (selected.getItem().getFirstResource() == null) {
          return;
        }
        // The mime type comes only from the first resource's protocol info. A track with no mime
        // type, or with a null type part, is not played.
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
        // The whole list is placed in the shared audio queue, not just the chosen track, and
        // audioIndex points at the chosen entry.
        MediaSelection.audioItems.clear();
        MediaSelection.audioItems.addAll(items);
        Intent intent = new Intent(AudioContentActivity.this,
            AVActivity.class);
        intent.putExtra("name", selected.toString());
        intent.putExtra("playURI", selected.getItem().getFirstResource().getValue());
        intent.putExtra("resourceId", selected.getResourceId());
        intent.putExtra("currentContentFormatMimeType", mimeType);

        // If the metadata can't be built, the stack trace is printed and the intent is sent
        // without the metaData extra.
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
    setContentView(R.layout.content_audio_view);
    // The play button starts grey (bgw) and can't be clicked; AudioItemClickListener turns it on
    // once a row is tapped.
    playButton = findViewById(R.id.content_directory_action_play);
    playButton.setOnClickListener(this);
    playButton.setBackgroundResource(R.drawable.bgw);
    playButton.setClickable(false);
    recyclerView = findViewById(R.id.dlna_rv);
    closeButton = findViewById(R.id.content_directory_action_back);
    closeButton.setOnClickListener(this);
    TextView tv = findViewById(R.id.content_dir_dev_name);

    adapter = new SingleSelectAdapter(this, items);
    recyclerView.setAdapter(adapter);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(llm);
    adapter.setOnItemClickListener(new AudioItemClickListener(this));
  }

  @Override
  protected void onDestroy() {
    // Resets the shared selection so that no index into this screen's list is left behind once the
    // screen closes.
    MediaSelection.audioIndex = -1;
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Without both a media server and a renderer, nothing is loaded and no popup appears.
    if (DlnaManager.getInstance(XbhApplication.getInstance()).getServer() == null
        || DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer() == null) {
      ToastCustom.showToast(this, getString(R.string.connect_default_media_server));
      return;
    }

    // Reload only when nothing was loaded yet or the media server has changed
    if (deviceId == null || "".equals(deviceId) || !deviceId
        .equals(DlnaManager.getInstance(XbhApplication.getInstance())
            .getServer().toString())) {
      String loadText = getString(R.string.loading);

      // A popup is built only if none is open. These options keep it up through back presses and
      // outside touches until dismissLoading closes it, and destroy it on dismiss.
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

      // loadContent runs on the handler's thread 200 ms later, not inside onStart.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadContent(AudioContentActivity.this);
        }
      }, 200);
    }
  }

  /**
   * Restarts the two-step load. Resetting loadCount makes the next message count as the root
   * listing. The browse starts at id "0", the ContentDirectory root, with a title built from the
   * device's display string.
   */
  static void loadContent(final AudioContentActivity activity) {
    activity.loadCount = 0;
    if (activity.contentCache == null) {
      activity.contentCache = new HashMap<Integer, ArrayList<DlnaItem>>();
    } else {
      activity.contentCache.clear();
    }

    activity.upnpService = DlnaManager.getInstance(XbhApplication.getInstance())
        .getUpnpService();
    org.jupnp.model.meta.Device device = DlnaManager
        .getInstance(XbhApplication.getInstance()).getServer().getDevice();
    org.jupnp.model.meta.Service contentDirectory = device
        .findService(new UDAServiceType("ContentDirectory"));
    Container container = new Container();
    container.setId("0");
    container.setTitle(TextBuilder.start("Content Directory on ")
        .append(contentDirectory.getDevice().getDisplayString()).toString());
    activity.upnpService.getControlPoint().execute(
        new BrowseAction(activity, contentDirectory, container, activity.items, activity.handler));

    // deviceId is recorded as soon as the browse starts. A later onStart with the same server
    // therefore skips reloading, even when that browse found no "Audios" folder.
    activity.deviceId = DlnaManager.getInstance(XbhApplication.getInstance())
        .getServer().toString();
  }

  /**
   * Closes and drops the popup; when no popup is open it does nothing.
   */
  static void dismissLoading(AudioContentActivity activity) {
    BasePopupView pop = activity.loadingPopup;
    if (pop != null) {
      pop.dismiss();
      activity.loadingPopup = null;
    }
  }

}
