/*
 * Lists the images offered by the DLNA server chosen in DlnaManager and lets the user pick up to
 * 50 of them for the viewer. onStart loads only when the server differs from the one last loaded:
 * it shows a blocking loading popup, waits for DlnaManager.contentLoaded, then calls startBrowse
 * and setupGrid. Browse results come back on browseHandler, which uses loadState to go from the
 * root to the Images container and then through its folders one at a time with browseNextFolder.
 * The last step builds the folder groups with an All group first, creates the category popup and
 * fills the grid. The play button hands the first pick to ImageShowActivity.
 */
package com.gardelia.dlna.activity.photo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.gardelia.dlna.activity.BaseDlnaActivity;
import com.gardelia.dlna.activity.photo.bean.FolderGroup;
import com.gardelia.dlna.activity.photo.widget.CategoryPopup;
import com.gardelia.dlna.activity.photo.widget.DragSelectTouchListener;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.talrarex.client.R;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.view.toast.ToastCustom;

import app.dlna.DlnaManager;
import app.dlna.MediaSelection;
import app.media.adapter.MediaCardAdapter;
import app.dlna.core.browse.ContentBrowseCallback;
import app.dlna.control.MetaDataBuilder;
import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

/**
 * Grid of images from the current DLNA server's content directory. Loading is a chain of browses
 * driven by browseHandler and loadState: 1 the root, 2 the "Images" container, 3 each folder in
 * turn. Picks go into the shared MediaSelection.photoItems, which ImageShowActivity plays.
 */
public class PhotoContentActivity extends BaseDlnaActivity implements View.OnClickListener,
        CategoryPopup.ArrowRotateListener {

    private RelativeLayout anchorLayout;
    private ImageView closeButton;
    private LinearLayout categoryToggle;
    private ImageView dropdownArrow;
    private TextView titleText;
    RecyclerView contentList;
    private TextView playButton;
    private TextView selectAllButton;
    private GridLayoutManager gridLayoutManager;
    MediaCardAdapter photoAdapter;
    DragSelectTouchListener itemTouchListener;
    View popupBackground;
    /**
     * Filled by the root browse. The Images browse writes into the same list, which
     * browseNextFolder then walks as the folder list, with browseIndex as its cursor.
     */
    private ArrayList<DlnaItem> rootEntries = new ArrayList<>();
    /**
     * Every item from every folder, in browse order; it backs the All group and fills the grid
     * once loading ends.
     */
    private ArrayList<DlnaItem> imageItems = new ArrayList<>();
    private AndroidUpnpService upnpService;
    /**
     * Server string at the last load; onStart compares it with the current server to decide
     * whether to reload.
     */
    private String lastDeviceInfo;
    private Map<Integer, ArrayList<DlnaItem>> pageCache;
    private String contentFormatMimeType = "";
    /**
     * 0 before a browse starts, 1 while waiting for the root, 2 while waiting for Images, 3 while
     * waiting for a folder.
     */
    private Integer loadState = 0;
    private CategoryPopup categoryPopup;
    /**
     * Index in rootEntries of the next folder to browse; startBrowse resets it to 0.
     */
    private int browseIndex = 0;
    /**
     * Receives the folder being browsed. It is replaced with a new list for each folder, so each
     * FolderGroup keeps the list it was given.
     */
    ArrayList<DlnaItem> currentEntries = new ArrayList<>();
    /**
     * One group per folder title, plus the All group inserted at index 0 when loading ends; this
     * list is handed to CategoryPopup.
     */
    private ArrayList<FolderGroup> folderGroups = new ArrayList<>();
    private DlnaItem currentFolder = null;
    private LoadingPopupView loadingPopup = null;

    /**
     * Creates the grid (4 columns in portrait, 5 otherwise), a fresh MediaCardAdapter, and the
     * click, long-click and drag-select listeners. It runs right after startBrowse in the same
     * runnable on the main thread. browseHandler was created on that thread and handles messages
     * only after the runnable returns, so photoAdapter exists before any browse result reaches
     * browseNextFolder.
     */
    static void setupGrid(PhotoContentActivity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.gridLayoutManager = new GridLayoutManager(activity, 4);
        } else {
            activity.gridLayoutManager = new GridLayoutManager(activity, 5);
        }
        activity.contentList.setLayoutManager(activity.gridLayoutManager);
        activity.photoAdapter = new MediaCardAdapter();
        activity.contentList.setAdapter(activity.photoAdapter);
        ((SimpleItemAnimator) Objects.requireNonNull(activity.contentList.getItemAnimator())).setSupportsChangeAnimations(false);
        activity.photoAdapter.addChildClickViewIds(R.id.empty_view);
        activity.photoAdapter.setLongClickListener(new PhotoLongClickListener(activity));
        activity.photoAdapter.setClickListener(new PhotoClickListener(activity));
        activity.itemTouchListener = new DragSelectTouchListener();
        activity.contentList.addOnItemTouchListener(activity.itemTouchListener);
        activity.itemTouchListener.setSelectListener(new PhotoSelectListener(activity));
    }

    /**
     * Shows one folder group picked in the category popup: it sets the title, scrolls to the top
     * and uses the group's items as the adapter data. A null group or a missing adapter skips that
     * part, but the slide-in animation still replays and the popup and its dim background close in
     * every case.
     */
    static void showFolder(PhotoContentActivity activity, FolderGroup folderGroup) {
        if (folderGroup != null && activity.photoAdapter != null) {
            activity.titleText.setText(folderGroup.getName());
            activity.contentList.scrollToPosition(0);
            activity.photoAdapter.setNewInstance(folderGroup.getItems());
        }
        activity.contentList.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.grid_layout_slide_pos));
        activity.contentList.scheduleLayoutAnimation();
        activity.categoryPopup.dismiss();
        activity.popupBackground.setVisibility(View.GONE);
    }

    /**
     * position indexes the list currently shown, not MediaSelection.photoItems. The cap is 50: at 50
     * picks only already-selected items can change, so they can still be unchecked.
     */
    static void toggleSelection(PhotoContentActivity activity, int position) {
        DlnaItem item = (DlnaItem) activity.photoAdapter.getData().get(position);
        if (MediaSelection.photoItems.size() >= 50
                && !MediaSelection.photoItems.contains(item)) {
            ToastCustom.showToast(activity, activity.getString(R.string.max_selection_tip));
        } else {
            MediaSelection.photoIndex = position;
            item.setChecked(!item.isChecked());
            activity.photoAdapter.notifyItemChanged(position);
            // Removing and then adding keeps photoItems in pick order with no duplicates. Picking
            // A, B and C, then unchecking and re-checking B, gives A, C, B, and the viewer shows
            // them in that order.
            MediaSelection.photoItems.remove(item);
            if (item.isChecked()) {
                MediaSelection.photoItems.add(item);
            }

            // Three picks show the play label followed by "(3/50)". onClick for item_play reads
            // photoItems.get(0), so the button is clickable only while something is picked.
            if (MediaSelection.photoItems.size() > 0) {
                activity.playButton.setBackgroundResource(R.drawable.bg_item_play_enable);
                activity.playButton.setText(activity.getString(R.string.play) + "(" + MediaSelection.photoItems.size() + "/50)");
                activity.playButton.setClickable(true);
            } else {
                activity.playButton.setText(activity.getString(R.string.play));
                activity.playButton.setBackgroundResource(R.drawable.bg_item_play_disable);
                activity.playButton.setClickable(false);
            }
        }
    }

    /**
     * Either starts the browse of the folder at browseIndex and returns, or, once every folder is
     * done, finishes loading. Each call browses one folder, with browseHandler passed to
     * ContentBrowseCallback; state 3 in that handler stores the folder and calls this method
     * again, so folders load one after another.
     */
    static void browseNextFolder(PhotoContentActivity activity) {
        if (activity.rootEntries.size() > 0 && activity.browseIndex < activity.rootEntries.size()) {
            activity.currentFolder = activity.rootEntries.get(activity.browseIndex);
            activity.currentEntries = new ArrayList<>();
            activity.upnpService.getControlPoint().execute(new ContentBrowseCallback(activity,
                    activity.currentFolder.getService(),
                    activity.currentFolder.getContainer(),
                    activity.currentEntries,
                    activity.browseHandler));
            activity.browseIndex++;
            activity.loadState = 3;
        } else {
            // If rootEntries is empty, no popup is created: categoryPopup stays null, the category
            // toggle does nothing and the grid keeps its old data. The All group holds imageItems
            // itself, so it lists every folder's items.
            if (activity.rootEntries != null && !activity.rootEntries.isEmpty()) {
                FolderGroup allFolder = new FolderGroup();
                allFolder.setName(activity.getString(R.string.popup_category_all_title));
                allFolder.setItems(activity.imageItems);
                activity.folderGroups.add(0, allFolder);
                activity.categoryPopup = new CategoryPopup(activity, activity.folderGroups);
                activity.categoryPopup.setAnimationStyle(R.style.popwin_anim_style);
                activity.categoryPopup.getAdapter().setOnFolderClickListener(new FolderClickListener(activity));
                activity.categoryPopup.setArrowListener(activity);
                activity.categoryPopup.setOnDismissListener(new PopupDismissListener(activity));
            }
            if (activity.imageItems.size() > 0) {
                activity.photoAdapter.setNewInstance(activity.imageItems);
            }
            // The chain ends here, also when "Images" holds no folder.
            dismissLoading(activity);
        }
    }

    /**
     * Nulls loadingPopup after dismissing it, so repeated calls do nothing and onStart builds a
     * new popup for the next reload.
     */
    static void dismissLoading(PhotoContentActivity activity) {
        if (activity.loadingPopup != null) {
            activity.loadingPopup.dismiss();
            activity.loadingPopup = null;
        }
    }

    /**
     * Starts loading from scratch. It resets loadState, browseIndex and pageCache, finds the
     * ContentDirectory service of the DlnaManager server and browses its root (object id "0" in
     * UPnP ContentDirectory) into rootEntries. The container title is only for display. Recording
     * lastDeviceInfo here is what keeps onStart from reloading the same server.
     */
    static void startBrowse(PhotoContentActivity activity) {
        activity.loadState = 0;
        activity.browseIndex = 0;
        if (activity.pageCache == null) {
            activity.pageCache = new HashMap<>();
        } else {
            activity.pageCache.clear();
        }
        activity.upnpService = DlnaManager.getInstance(XbhApplication.getInstance()).getUpnpService();
        Device device = DlnaManager.getInstance(XbhApplication.getInstance()).getServer().getDevice();
        UDAServiceType contentDirectoryType = new UDAServiceType("ContentDirectory");
        Service contentService = device.findService(contentDirectoryType);
        ControlPoint controlPoint = activity.upnpService.getControlPoint();
        Container root = new Container();
        root.setId("0");
        root.setTitle("Content Directory on " + contentService.getDevice().getDisplayString());
        controlPoint.execute(new ContentBrowseCallback(activity, contentService, root, activity.rootEntries, activity.browseHandler));
        activity.lastDeviceInfo = DlnaManager.getInstance(XbhApplication.getInstance()).getServer().toString();
        activity.loadState = 1;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_play:
                MediaSelection.photoIndex = 0;
                // The first pick becomes the viewer's start; playURI below is its first resource,
                // which ImageShowActivity shows at index 0.
                DlnaItem dlnaItem = MediaSelection.photoItems.get(0);
                Res dlnaResource = dlnaItem.getDidlObject().getResources().get(0);
                MimeType formatMimeType = dlnaResource.getProtocolInfo().getContentFormatMimeType();
                // Nothing opens unless the first resource has a content-format MIME type with a
                // non-null getType().
                if (formatMimeType != null &&
                        formatMimeType.getType() != null) {
                    contentFormatMimeType = formatMimeType.toString();
                    Intent intent = new Intent(this, ImageShowActivity.class);
                    intent.putExtra("name", dlnaItem.toString());
                    intent.putExtra("playURI", dlnaItem.getDidlObject().getFirstResource().getValue());
                    intent.putExtra("resourceId", dlnaItem.getId());
                    intent.putExtra("currentContentFormatMimeType", contentFormatMimeType);
                    try {
                        // If building the metadata throws, the extra is left out and the viewer
                        // still starts.
                        intent.putExtra("metaData", new MetaDataBuilder().build(dlnaItem));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
                break;
            case R.id.ll_category_toggle:
                // categoryPopup stays null until loading ends with at least one folder, so taps
                // before then do nothing.
                if (categoryPopup == null) {
                    return;
                }
                if (categoryPopup.isShowing()) {
                    popupBackground.setVisibility(View.GONE);
                    categoryPopup.dismiss();
                } else {
                    // Opening turns the arrow to −180° over 300 ms. collapseArrow, registered with
                    // the popup through setArrowListener, turns it back.
                    categoryPopup.showAsDropDown(anchorLayout, 0, 0);
                    popupBackground.setVisibility(View.VISIBLE);
                    ViewPropertyAnimatorCompat animate = ViewCompat.animate(dropdownArrow);
                    //动画效果
                    animate.setDuration(300);
                    animate.rotation(-180f);
                    animate.start();
                }
                break;
            case R.id.tv_choose_all:
                // The button's own label decides the action, so the label is the select-all state.
                // Each shown item whose check changes goes through toggleSelection, so
                // MediaSelection.photoItems and the play button follow; picking stops at the cap of 50.
                String txt = selectAllButton.getText().toString();
                if (getString(R.string.select_all).equals(txt)) {
                    selectAllButton.setText(getString(R.string.cancel_select_all));
                    List<DlnaItem> itemList = photoAdapter.getData();
                    for (int p = 0; p < itemList.size() && MediaSelection.photoItems.size() < 50; p++) {
                        if (!itemList.get(p).isChecked()) {
                            toggleSelection(this, p);
                        }
                    }
                    photoAdapter.notifyDataSetChanged();
                } else {
                    selectAllButton.setText(getString(R.string.select_all));
                    List<DlnaItem> itemList = photoAdapter.getData();
                    for (int p = 0; p < itemList.size(); p++) {
                        if (itemList.get(p).isChecked()) {
                            toggleSelection(this, p);
                        }
                    }
                    photoAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_left:
                finish();
                break;
        }
    }

    @Override
    public void collapseArrow() {
        ViewPropertyAnimatorCompat animate = ViewCompat.animate(dropdownArrow);
        //动画效果
        animate.setDuration(300);
        animate.rotation(0f);
        animate.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler browseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 advances the chain; loadState tells which browse has just finished.
            if (msg.what == 1) {
                if (loadState == 1) {
                    // Iterates over a copy, so entries that the Images browse adds to rootEntries
                    // cannot disturb this loop.
                    List<DlnaItem> containers = new ArrayList<>(rootEntries);
                    Iterator<DlnaItem> itemIterator = containers.iterator();
                    while (true) {
                        if (itemIterator.hasNext()) {
                            DlnaItem top = itemIterator.next();
                            // Only the first container titled exactly "Images" is followed. If
                            // there is none, the chain ends here with loadState left at 1 and the
                            // loading popup closed.
                            if (top.isContainer() && "Images".equals(top.toString())) {
                                loadState = 2;
                                upnpService.getControlPoint().execute(new ContentBrowseCallback(PhotoContentActivity.this, top.getService(), top.getContainer(), rootEntries, browseHandler));
                                break;
                            }
                        } else {
                            dismissLoading(PhotoContentActivity.this);
                            break;
                        }
                    }
                } else if (loadState == 2) {
                    // State 2: Images has been browsed into rootEntries. The old totals and groups
                    // are cleared before its folders are walked, starting from browseIndex 0.
                    imageItems.clear();
                    folderGroups.clear();
                    browseNextFolder(PhotoContentActivity.this);
                } else {
                    // State 3: one folder has finished. Folders with the same title are merged
                    // into one group, which relies on FolderGroup's equals, and all of the
                    // folder's items are added to imageItems.
                    FolderGroup group = new FolderGroup();
                    group.setName(currentFolder.toString());
                    group.setItems(currentEntries);
                    if (!folderGroups.contains(group)) {
                        folderGroups.add(group);
                    } else {
                        FolderGroup existing = folderGroups.get(folderGroups.lastIndexOf(group));
                        existing.addItems(currentEntries);
                    }
                    imageItems.addAll(currentEntries);
                    browseNextFolder(PhotoContentActivity.this);
                    // Calling dismissLoading after browseNextFolder closes the popup as soon as
                    // the first folder arrives, while later folders keep loading; the grid is
                    // filled only at the end of the chain.
                    dismissLoading(PhotoContentActivity.this);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds views and starts the play button disabled, matching an empty selection; the
        // grid, the adapter and the loading all wait for onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_content);
        playButton = findViewById(R.id.item_play);
        playButton.setOnClickListener(this);
        selectAllButton = findViewById(R.id.tv_choose_all);
        selectAllButton.setOnClickListener(this);
        anchorLayout = findViewById(R.id.anchor_layout);
        closeButton = findViewById(R.id.tv_left);
        categoryToggle = findViewById(R.id.ll_category_toggle);
        dropdownArrow = findViewById(R.id.image_dropdown_twin);
        titleText = findViewById(R.id.tv_title);
        contentList = findViewById(R.id.rv_photo_list);
        categoryToggle.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        playButton.setText(getString(R.string.play));
        playButton.setBackgroundResource(R.drawable.bg_item_play_disable);
        playButton.setClickable(false);
        popupBackground = findViewById(R.id.popup_background);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared picks, so the next visit starts with none.
        MediaSelection.photoItems.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Runs on every return to this screen. With both a server and a renderer present, it
        // reloads only when lastDeviceInfo is empty or names another server, so coming back from
        // the viewer keeps the grid and the picks.
        super.onStart();
        if (DlnaManager.getInstance(XbhApplication.getInstance()).getServer() != null
                && DlnaManager.getInstance(XbhApplication.getInstance()).getRenderer() != null) {
            if ((lastDeviceInfo == null || "".equals(lastDeviceInfo)) || !lastDeviceInfo.equals(DlnaManager.getInstance(XbhApplication.getInstance()).getServer().toString())) {
                String msg = getString(R.string.loading_data);
                if (loadingPopup == null) {
                    // The popup ignores back presses and outside taps, so only dismissLoading
                    // closes it. If a popup is already showing, it is reused instead of building a
                    // new one.
                    com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
                    builder.dismissOnBackPressed(false);
                    builder.hasBlurBg(false);
                    builder.isDestroyOnDismiss(true);
                    builder.dismissOnTouchOutside(false);
                    builder.isViewMode(true);
                    loadingPopup = (LoadingPopupView) builder.asLoading(msg).show();
                }
                // Runs on the main thread and checks contentLoaded again every 1000 ms until it is
                // true.
                browseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!DlnaManager.getInstance(XbhApplication.getInstance()).contentLoaded) {
                            browseHandler.postDelayed(this, 1000);
                            return;
                        }
                        startBrowse(PhotoContentActivity.this);
                        setupGrid(PhotoContentActivity.this);
                    }
                }, 200);
            }
        } else {
            // Without both a server and a renderer nothing loads; only a toast is shown.
            ToastCustom.showToast(this, getString(R.string.dlna_lost_tip));
        }
    }
}
