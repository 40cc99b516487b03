/*
 * Runs a DLNA/UPnP media server and control point for the app on top of the cling Android UPnP
 * service. Construction collects video paths and binds that service. Once it connects, the
 * connection callback creates a LocalServer, adds it to the UPnP registry, starts content indexing
 * on a background thread and begins listening for devices. populateContent reads the MediaStore
 * and publishes videos, music and images as DIDL containers and items in ContentRegistry, while
 * DeviceListener keeps the servers and renderers lists current from registry events. The manager
 * is a singleton; stop tears the service down and clears the instance, so the next getInstance
 * builds a fresh one.
 */
package app.dlna;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.gardelia.dlna.activity.AudioContentActivity;
import com.gardelia.dlna.activity.VideoContentActivity;
import com.gardelia.dlna.activity.photo.PhotoContentActivity;
import com.gardelia.dlna.util.DlnaLogger;
import com.gardelia.dlna.util.DlnaUtils;
import com.gardelia.dlna.util.TaskExecutor;
import com.talrarex.client.XbhApplication;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.utils.AppExecutors;
import com.talrarex.client.view.xfloatview.permission.AllFilesPermission;

import app.dlna.core.model.DeviceEntry;
import app.dlna.core.server.ContentEntry;
import app.dlna.core.server.ContentRegistry;
import app.dlna.core.server.LocalServer;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.util.MimeType;

/**
 * dlna服务
 * * 使用cling开源库
 */
public class DlnaManager {
    private static final String TAG = "d";
    private static volatile DlnaManager instance;
    /**
     * Set to true only at the end of a complete populateContent run, and cleared by refresh and
     * stop. While it is true, populateContent returns at once, so content is indexed at most once
     * per reset.
     */
    public volatile boolean contentLoaded = false;
    /**
     * Filled in the constructor with one single-entry map per MediaStore video. The key is
     * 'video-item-<id>' and the value is the file path, e.g. {video-item-42=/sdcard/Movies/a.mp4}.
     * It stays empty when the all-files permission check reports a denial.
     */
    List<Map<String, String>> videoEntries;
    private ServiceCallback callback;
    private String lastFolder;
    private Application application;
    private DeviceListener registryListener;
    private RendererListener rendererListener;
    private String serverIp = "127.0.0.0";
    /**
     * Set on the first successful connection to the first element of servers. That element is the
     * local server's entry, because the list is cleared and that entry is added first.
     */
    private DeviceEntry server;
    private String displayName;
    private String rendererName;
    private DeviceEntry renderer;
    private boolean serviceBound = false;
    /**
     * Next container id for image folders. Ids 1, 2 and 3 are taken by the Videos, Audios and
     * Images containers, so folders start at 4. refresh puts it back to this start value.
     */
    private int folderIndex = 3 + 1;
    /**
     * Media servers known so far. addServer skips entries equal to one already present, and every
     * service connection empties the list.
     */
    private final ArrayList<DeviceEntry> servers = new ArrayList<>();
    /**
     * Renderers seen through remoteDeviceAdded; the automatic selection by rendererName scans this
     * list in insertion order.
     */
    private final ArrayList<DeviceEntry> renderers = new ArrayList<>();
    private AndroidUpnpService upnpService;
    private LocalServer localServer;
    /**
     * Binding callbacks for the UPnP service. The connected side sets up the local server once and
     * wires up device discovery; the disconnected side only drops the handle and informs the
     * callback.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Both lists are emptied on each connection, so entries from an earlier binding do not
            // linger. They are refilled below and later by the registry listener.
            servers.clear();
            renderers.clear();
            upnpService = (AndroidUpnpService) rawBinder;
            DlnaLogger.log("d", "Connected to UPnP Service");
            // On a reconnection with a LocalServer already present, only the binder handle is
            // refreshed; the server, the indexed content and the listener set up earlier are kept.
            if (DlnaManager.this.localServer != null) return;
            try {
                // The field is assigned before the background task is queued, because
                // populateContent reads this.localServer and returns early while it is null.
                LocalServer localServer = new LocalServer(DlnaManager.this.application);
                DlnaManager.this.localServer = localServer;
                TaskExecutor taskExecutor = TaskExecutor.getInstance();
                taskExecutor.backgroundExecutor().execute(() -> DlnaManager.this.populateContent());

                DiscoveryOptions discoveryOptions = new DiscoveryOptions(false);
                // The local device enters the registry before the listener is attached, so no
                // localDeviceAdded call arrives for it. Its entry is therefore added to servers by
                // hand on the next lines.
                DlnaManager.this.upnpService.getRegistry().addDevice(localServer.getDevice(), discoveryOptions);
                DeviceEntry deviceEntry = new DeviceEntry(localServer.getDevice());
                DlnaManager.this.registryListener.addServer(deviceEntry);
                // Media servers already in the registry at bind time would not reach this listener
                // as add events, so they are collected here. Only devices typed schemas-upnp-org
                // MediaServer are taken.
                Iterator<Device> iterator = DlnaManager.this.upnpService.getRegistry().getDevices().iterator();
                Device device;
                while (iterator.hasNext()) {
                    device = iterator.next();
                    if ("schemas-upnp-org".equals(device.getType().getNamespace()) && "MediaServer".equals(device.getType().getType())) {
                        DeviceEntry remoteDevice = new DeviceEntry(device, device.getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());
                        DlnaManager.this.registryListener.addServer(remoteDevice);
                    }
                }

                // The listener is attached before the search is sent, so replies to the search
                // arrive as remoteDeviceAdded callbacks.
                DlnaManager.this.upnpService.getRegistry().addListener(DlnaManager.this.registryListener);
                DlnaManager.this.upnpService.getControlPoint().search();

                // Picks a default server only when none was set. Since the list was cleared above
                // and the local entry went in first, the choice is the local server.
                if (DlnaManager.this.servers.size() > 0 && DlnaManager.this.server == null) {
                    DlnaManager.this.server = DlnaManager.this.servers.get(0);
                }

            } catch (Exception ex) {
                // Any failure while building or registering the local server goes to the callback,
                // if one is set. The localServer field may already hold the new instance by then,
                // in which case a later reconnection stops at the early return above.
                if (DlnaManager.this.callback != null) {
                    DlnaManager.this.callback.onError(ex);
                }
                DlnaLogger.log("d", "Creating device failed == " + ex);
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the service handle is dropped; localServer, the device lists and the selected
            // server and renderer are left as they are.
            upnpService = null;
            if (DlnaManager.this.callback != null) {
                DlnaManager.this.callback.onDisconnected();
            }
        }
    };
    /**
     * Thumbnail columns: the source image id and the thumbnail file path. populateContent reads
     * them by position 0 and 1.
     */
    private String[] imageProjection = new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
    /**
     * Shared by the constructor and by every query in populateContent; each query reassigns it
     * before iterating.
     */
    private Cursor cursor;

    /**
     * 获取单例
     */
    public static synchronized DlnaManager getInstance(Application context) {
        // The instance is created lazily from the first Application passed in. Later calls return
        // that instance and ignore their argument until stop clears it.
        if (DlnaManager.instance == null) {
            synchronized (DlnaManager.class) {
                if (DlnaManager.instance == null) {
                    DlnaManager.instance = new DlnaManager(context);
                }
            }
        }
        return DlnaManager.instance;
    }

    /**
     * Gathers video paths, queues thumbnail work when any exist, and binds the UPnP service. The
     * MediaStore query here runs on the calling thread.
     */
    private DlnaManager(Application context) {
        this.application = context;
        DlnaUtils.setDebug(true);
        videoEntries = new ArrayList<>();
        String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};
        // The MediaStore is read only when the all-files permission check does not report a
        // denial; otherwise videoEntries stays empty and no thumbnail task is queued.
        if (!AllFilesPermission.getInstance().allFilesPermissionDeny(XbhApplication.getAppContext()) ) {
            cursor = this.application.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String VideoItemId = "video-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    // A '%' in the path becomes '_', e.g. 'clip%1.mp4' becomes 'clip_1.mp4'.
                    // replaceAll treats '%' literally because it is not a regex metacharacter. The
                    // same rewrite is applied to every media type in populateContent.
                    if (!TextUtils.isEmpty(path) && path.contains("%")) {
                        path = path.replaceAll("%", "_");
                    }
                    Map<String, String> videoMap = new HashMap<>();
                    videoMap.put(VideoItemId, path);
                    videoEntries.add(videoMap);

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (videoEntries != null && videoEntries.size() > 0) {
            TaskExecutor taskExecutor = TaskExecutor.getInstance();
            // ThumbnailSaver receives this manager and runs on the thumbnail executor, which is
            // separate from the background executor used for indexing.
            taskExecutor.thumbnailExecutor().execute(new ThumbnailSaver(this));
        }
        if (this.application != null) {
            // The listener must exist before bindService, because onServiceConnected calls
            // registryListener.addServer. serviceBound records whether the bind succeeded, and
            // stop unbinds only in that case.
            DlnaManager.this.registryListener = DlnaManager.this.new DeviceListener();
            this.serviceBound = this.application.bindService(new Intent(this.application, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 获取数据
     **/
    @SuppressLint("Recycle")
    private void populateContent() {
        // The field is read once into a local variable. A null value, as before connection or
        // after stop, ends the run without setting contentLoaded.
        LocalServer localServer = this.localServer;
        if (contentLoaded || localServer == null) {
            return;
        }

        // Returning here leaves contentLoaded false, so a later call or refresh tries again once
        // the permission state changes.
        if (AllFilesPermission.getInstance().allFilesPermissionDeny(XbhApplication.getAppContext()) ) {
            return;
        }
        // Builds three top-level containers under the root with fixed ids 1, 2 and 3 and parent 0.
        // Each is registered by id in ContentRegistry, and the root's child count is raised by
        // hand for each one.
        ContentEntry root = ContentRegistry.getRoot();

        Container videosContainer = new Container();
        videosContainer.setClazz(new DIDLObject.Class("object.container"));
        videosContainer.setId("1");
        videosContainer.setParentID("0");
        videosContainer.setTitle("Videos");
        videosContainer.setRestricted(true);
        videosContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        videosContainer.setChildCount(0);

        root.getContainer().addContainer(videosContainer);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        ContentRegistry.register("1", new ContentEntry("1", videosContainer));
        //视频
        String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Images.Media.RESOLUTION, MediaStore.Images.Media.DESCRIPTION};

        // Only videos with a positive duration are listed, newest first by date added.
        cursor = application.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, WHERE_DURATION_GREATER_THAN_0, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do {
                // Item ids have the form 'video-item-<MediaStore id>'. The same string is the last
                // path segment of the resource URL and the ContentRegistry key.
                String VideoItemId = "video-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String creator = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (!TextUtils.isEmpty(path) && path.contains("%")) {
                    path = path.replaceAll("%", "_");
                }
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                DlnaLogger.log("d", "Video info mimeType == " + mimeType);
                Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                DlnaLogger.log("d", "Video info size == " + size);
                Long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                DlnaLogger.log("d", "Video info duration == " + duration);
                String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RESOLUTION));
                DlnaLogger.log("d", "Video info resolution == " + resolution);
                String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
                DlnaLogger.log("d", "Video info description == " + description);
                // Rows without a 'type/subtype' mime string are skipped. In a do-while, continue
                // jumps to cursor.moveToNext(), so the loop goes on with the next row rather than
                // ending.
                if (mimeType == null || mimeType.indexOf('/') < 0) {
                    continue;
                }
                // Splits at the first slash, e.g. 'video/mp4' gives type 'video' and subtype
                // 'mp4', with no parameters.
                MimeType mime = new MimeType(mimeType.substring(0, mimeType.indexOf('/')), mimeType.substring(mimeType.indexOf('/') + 1), Collections.EMPTY_MAP);
                String filePath = "http://" + localServer.getAddress() + "/" + VideoItemId;
                Res res = new Res(mime, size, filePath);
                // Duration is in milliseconds. For 3725000 ms: 3725 s, so second is 5, minute is
                // 62 % 60 = 2 and hour is 1, giving '01:02:05'. Under an hour only minutes and
                // seconds are shown, e.g. 125000 ms gives '02:05'.
                long second = (duration / 1000) % 60;
                long minute = (duration / 1000 / 60) % 60;
                long hour = (duration / 1000) / 3600;
                String durationText = (hour > 0) ? new Formatter().format("%02d:%02d:%02d", hour, minute, second).toString() : new Formatter().format("%02d:%02d", minute, second).toString();
                res.setDuration(durationText);
                res.setResolution(resolution);
                // Parent id '1' ties each video to the Videos container built above.
                VideoItem video = new VideoItem(VideoItemId, "1", title, creator, res);

                // The returned string is appended right after the server address with no separator
                // added.
                String thumbid = androidx.constraintlayout.motion.widget.b.thumbnailPath(VideoItemId);
                URI thumbnailURI = URI.create("http://" + localServer.getAddress() + thumbid);

                video.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(thumbnailURI));
                video.setDescription(description);
                videosContainer.addItem(video);
                videosContainer.setChildCount(videosContainer.getChildCount() + 1);
                // The entry stores the rewritten file path next to the item, under the same id
                // that ends the resource URL.
                ContentRegistry.register(VideoItemId, new ContentEntry(VideoItemId, video, path));
                i++;
                DlnaLogger.log("d", i + " = added video item " + title + "from " + path);
            } while (cursor.moveToNext());
            if (cursor != null) {
                cursor.close();
            }
        }

        // The Audios container uses id 2 and parent 0, with the restriction and write status set
        // as for Videos.
        Container audiosContainer = new Container("2", "0", "Audios", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
        audiosContainer.setRestricted(true);
        audiosContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

        root.getContainer().addContainer(audiosContainer);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        ContentRegistry.register("2", new ContentEntry("2", audiosContainer));

        //音乐
        String[] musicProjection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_MUSIC};
        // WHERE_MUSIC keeps only rows flagged as music, larger than 10 bytes and whose display
        // name is not 'audio'; they are sorted newest first.
        cursor = application.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicProjection, WHERE_MUSIC, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String musicItemId = "audio-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                DlnaLogger.log("d", "Audio Info TITLE == " + title);
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                if (!TextUtils.isEmpty(path) && path.contains("%")) {
                    path = path.replaceAll("%", "_");
                }
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
                DlnaLogger.log("d", "Audio Info mimeType == " + mimeType);
                Long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                DlnaLogger.log("d", "Audio Info SIZE == " + size);
                Long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                DlnaLogger.log("d", "Audio Info DURATION == " + duration);
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                // A null mime type becomes empty so that the split fails inside the try. indexOf
                // then returns -1, substring(0, -1) throws, and res stays null, which skips the
                // row.
                if (mimeType == null) {
                    mimeType = "";
                }
                // res stays null when the mime type cannot be split; that row is skipped.
                Res res = null;
                try {
                    MimeType mime = new MimeType(mimeType.substring(0, mimeType.indexOf('/')), mimeType.substring(mimeType.indexOf('/') + 1), Collections.EMPTY_MAP);
                    String filePath = "http://" + localServer.getAddress() + "/" + musicItemId;
                    res = new Res(mime, size, filePath);
                } catch (Exception ex) {
                    DlnaLogger.log("d", "Exception==" + ex);
                }
                if (res == null)
                    continue;
                // Unlike videos, the parts are not zero-padded: 3725000 ms gives hours 1,
                // remainder 125000, minutes 2 and seconds 5, so the text is '1:2:5'.
                long hours = duration / (60 * 60 * 1000);

                long minutesRemainder = duration % (60 * 60 * 1000);

                long minutes = minutesRemainder / (60 * 1000);

                long secondsRemainder = minutesRemainder % (60 * 1000);

                long seconds = secondsRemainder / 1000;

                String durationText = hours + ":" + minutes + ":" + seconds;
                DlnaLogger.log("d", "setDuration == " + durationText + "-" + title);
                res.setDuration(durationText);
                // The artist is used both as the track's creator and as its performer role; parent
                // id '2' places the track in Audios.
                PersonWithRole role = new PersonWithRole(artist, "Performer");
                MusicTrack musicTrack = new MusicTrack(musicItemId, "2", title, artist, album, role, res);
                audiosContainer.addItem(musicTrack);
                audiosContainer.setChildCount(audiosContainer.getChildCount() + 1);
                ContentRegistry.register(musicItemId, new ContentEntry(musicItemId, musicTrack, path));
                DlnaLogger.log("d", "added audio item " + title + "from " + path);
            } while (cursor.moveToNext());
            if (cursor != null) {
                cursor.close();
            }
        }


        // Maps each MediaStore image id to its thumbnail file path, so that image items can carry
        // an album-art URI served from the local server.
        Cursor thumbCursor = application.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, this.imageProjection, null, null, null);
        HashMap<Integer, String> thumbnails = new HashMap<>();
        if (null != thumbCursor && thumbCursor.moveToFirst()) {
            do {
                thumbnails.put(thumbCursor.getInt(0), thumbCursor.getString(1));
            } while (thumbCursor.moveToNext());

            thumbCursor.close();
        }
        Container imagesContainer = new Container("3", "0", "Images", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
        imagesContainer.setRestricted(true);
        imagesContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        root.getContainer().addContainer(imagesContainer);
        root.getContainer().setChildCount(root.getContainer().getChildCount() + 1);
        ContentRegistry.register("3", new ContentEntry("3", imagesContainer));
        //图片
        String[] imageProjection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DESCRIPTION};

        // Only the five listed image mime types are returned, newest first. The five '?'
        // placeholders bind in order to the five values in the array.
        cursor = application.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" + " or " +
                MediaStore.Images.Media.MIME_TYPE + "=?" + " or " +
                MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/jpg", "image/bmp", "image/gif", "image/png"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // Holds the folder container of the previous row. Rows are grouped by folder name in query
        // order, so each run of consecutive rows from one folder shares a container, and a folder
        // that reappears after another gets a new one. For folders A, A, B, A the ids are 4 (two
        // items), 5 and 6.
        Container tempFolder = null;
        if (this.cursor != null && this.cursor.moveToFirst()) {
            do {
                int imageKey = this.cursor.getInt(this.cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String ImageItemId = "image-item-" + this.cursor.getInt(this.cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String title = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (!TextUtils.isEmpty(path) && path.contains("%")) {
                    path = path.replaceAll("%", "_");
                }
                String mimeType = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                DlnaLogger.log("Images mimeType == " + mimeType);
                Long size = this.cursor.getLong(this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                String description = this.cursor.getString(this.cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
                String filePath = "http://" + localServer.getAddress() + path;
                if (mimeType == null || mimeType.indexOf('/') < 0) {
                    continue;
                }
                MimeType mime = new MimeType(mimeType.substring(0, mimeType.indexOf('/')), mimeType.substring(mimeType.indexOf('/') + 1), Collections.EMPTY_MAP);
                Res res = new Res(mime, size, filePath);
                // previousFolder holds the container from the previous row, which is used when this
                // row stays in the same folder.
                Container previousFolder;
                if (tempFolder != null) {
                    previousFolder = tempFolder;
                } else {
                    previousFolder = null;
                }

                // lastFolder is empty only for the first image after a reset, so the first folder
                // takes the current folderIndex without incrementing it.
                if (TextUtils.isEmpty(this.lastFolder)) {
                    this.lastFolder = DlnaUtils.getFolderName(path);
                    tempFolder = new Container(String.valueOf(this.folderIndex), "3", this.lastFolder, "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
                    tempFolder.setRestricted(true);
                    tempFolder.setWriteStatus(WriteStatus.NOT_WRITABLE);
                    imagesContainer.addContainer(tempFolder);
                    imagesContainer.setChildCount(imagesContainer.getChildCount() + 1);
                    ContentRegistry.register(String.valueOf(this.folderIndex), new ContentEntry(String.valueOf(this.folderIndex), tempFolder));

                    ImageItem imageItem = new ImageItem(ImageItemId, String.valueOf(this.folderIndex), title, "unkown", res);
                    if (thumbnails.containsKey(imageKey)) {
                        String thumbnailPath = thumbnails.get(imageKey);
                        DlnaLogger.log("d", " image thumb:" + thumbnailPath);
                        // The thumbnail path is appended to the server address in the same way as
                        // image paths.
                        URI thumbnailURI = URI.create("http://" + localServer.getAddress() + thumbnailPath);
                        imageItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(thumbnailURI));
                    }
                    imageItem.setDescription(description);
                    tempFolder.addItem(imageItem);
                    tempFolder.setChildCount(tempFolder.getChildCount() + 1);
                    ContentRegistry.register(ImageItemId, new ContentEntry(ImageItemId, imageItem, path));
                } else {
                    // Folder names are compared ignoring case. A change increments folderIndex and
                    // starts a new container for this and the following rows.
                    if (!this.lastFolder.equalsIgnoreCase(DlnaUtils.getFolderName(path))) {
                        this.folderIndex += 1;
                        this.lastFolder = DlnaUtils.getFolderName(path);
                        tempFolder = new Container(String.valueOf(this.folderIndex), "3", this.lastFolder, "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
                        tempFolder.setRestricted(true);
                        tempFolder.setWriteStatus(WriteStatus.NOT_WRITABLE);
                        imagesContainer.addContainer(tempFolder);
                        imagesContainer.setChildCount(imagesContainer.getChildCount() + 1);
                        ContentRegistry.register(String.valueOf(this.folderIndex), new ContentEntry(String.valueOf(this.folderIndex), tempFolder));

                        ImageItem imageItem = new ImageItem(ImageItemId, String.valueOf(this.folderIndex), title, "unkown", res);
                        if (thumbnails.containsKey(imageKey)) {
                            String thumbnailPath = thumbnails.get(imageKey);
                            DlnaLogger.log("d", " image thumb:" + thumbnailPath);
                            URI thumbnailURI = URI.create("http://" + localServer.getAddress() + thumbnailPath);
                            imageItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(thumbnailURI));
                        }
                        imageItem.setDescription(description);
                        tempFolder.addItem(imageItem);
                        tempFolder.setChildCount(tempFolder.getChildCount() + 1);
                        ContentRegistry.register(ImageItemId, new ContentEntry(ImageItemId, imageItem, path));
                    } else {
                        // Same folder as the previous row: the item goes into that row's
                        // container, with the current folderIndex as its parent id.
                        ImageItem imageItem = new ImageItem(ImageItemId, String.valueOf(this.folderIndex), title, "unkown", res);
                        if (thumbnails.containsKey(imageKey)) {
                            String thumbnailPath = thumbnails.get(imageKey);
                            DlnaLogger.log("d", " image thumb:" + thumbnailPath);
                            URI thumbnailURI = URI.create("http://" + localServer.getAddress() + thumbnailPath);
                            imageItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(thumbnailURI));
                        }
                        imageItem.setDescription(description);
                        previousFolder.addItem(imageItem);
                        previousFolder.setChildCount(tempFolder.getChildCount() + 1);
                        ContentRegistry.register(ImageItemId, new ContentEntry(ImageItemId, imageItem, path));
                    }
                }
                DlnaLogger.log("d", "added image item " + title + "from " + path);
            } while (this.cursor.moveToNext());
            if (this.cursor != null) {
                this.cursor.close();
            }
        }
        // Reached only when no earlier return fired; an exception during indexing leaves the flag
        // false.
        this.contentLoaded = true;
    }

    /**
     * Clears the loaded flag, the registry and the image-folder state, then indexes again on the
     * background executor. Resetting lastFolder and folderIndex makes image folder ids start at 4
     * again.
     */
    public void refresh() {
        contentLoaded = false;
        ContentRegistry.reset();
        lastFolder = null;
        folderIndex = 3 + 1;
        TaskExecutor.getInstance().backgroundExecutor().execute(() -> populateContent());
    }

    /**
     * 搜索设备的方法
     **/
    public void searchNetwork() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append(Constant.serverip);
            sb.append(":");
            sb.append(Constant.DLNA_PORT);
            sb.append("/upnp/dev/");
            sb.append(Constant.DLNA_UUID);
            sb.append("/desc");
            LogUtils.d(TAG, "builder url " + sb);
            RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(Constant.DLNA_UUID), 1800, new URL(sb.toString()), null, InetAddress.getByName(Constant.serverip));
            RemoteDevice receiverDevice = new RemoteDevice(identity);
            DlnaLogger.log(TAG, "searchNetwork");
            // Nothing is sent while the service is unbound. The descriptor fetch is queued on the
            // network executor, then known remote devices are dropped and a fresh search is sent.
            // Any exception, such as a malformed URL or an unresolvable host, is caught and
            // ignored.
            if (upnpService != null) {
                RetrieveRemoteDescriptors protocol = new RetrieveRemoteDescriptors(this.upnpService.get(), receiverDevice);
                AppExecutors.getInstance().networkExecutor().execute(protocol);
                this.upnpService.getRegistry().removeAllRemoteDevices();
                upnpService.getControlPoint().search();
            }
        } catch (Exception e) {
        }
    }

    private static final String WHERE_MUSIC = MediaStore.Audio.Media.DISPLAY_NAME + " <> 'audio'" + " " + " and " + MediaStore.Audio.Media.IS_MUSIC + " > 0" + " and " + MediaStore.Audio.Media.SIZE + " > 10";
    private static final String WHERE_DURATION_GREATER_THAN_0 = MediaStore.Video.Media.DURATION + " > 0";

    /**
     * Fed by DeviceListener. onRendererAdded fires for every MediaRenderer announcement, including
     * ones already in the renderers list.
     */
    public interface RendererListener {
        void onRendererAdded(DeviceEntry dmrDisplay);

        void onRendererRemoved(DeviceEntry dmrDisplay);
    }


    public void setRendererListener(RendererListener listener) {
        rendererListener = listener;
    }

    /**
     * A non-null renderer is what allows the open*Browser methods to start their activities.
     */
    public void setRenderer(DeviceEntry dmr) {
        renderer = dmr;
    }

    public void setServerIp(String ip) {
        this.serverIp = ip;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Starts the audio browser only after a renderer has been chosen, and returns whether the
     * activity was started.
     */
    public boolean openAudioBrowser(Context context) {
        if (this.renderer != null) {
            Intent intent = new Intent(context, AudioContentActivity.class);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same renderer check and return value as openAudioBrowser.
     */
    public boolean openPhotoBrowser(Context context) {
        if (this.renderer != null) {
            Intent intent = new Intent(context, PhotoContentActivity.class);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same renderer check and return value as openAudioBrowser.
     */
    public boolean openVideoBrowser(Context context) {
        if (this.renderer != null) {
            Intent intent = new Intent(context, VideoContentActivity.class);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 获取当前连接的服务器信息
     */
    public DeviceEntry getServer() {
        return this.server;
    }

    /**
     * 获取当前连接的控制信息
     */
    public DeviceEntry getRenderer() {
        return renderer;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns an empty string before the first connection and after stop.
     */
    public String getServerAddress() {
        if (this.localServer != null)
            return this.localServer.getAddress();
        else
            return "";
    }

    /**
     * Null until the service binds, and again after it disconnects.
     */
    public AndroidUpnpService getUpnpService() {
        return this.upnpService;
    }

    /**
     * 注销
     */
    public void stop() {
        // Order of teardown: the local server is stopped and the content index cleared, then the
        // registry is emptied, the listener removed and the service shut down, and finally the
        // binding is released.
        serverIp = null;
        displayName = null;

        if (localServer != null) {
            localServer.stop();
            localServer = null;
        }

        contentLoaded = false;
        ContentRegistry.reset();
        DlnaLogger.log("d", "stopUpnpService to UPnP Service");
        if (upnpService != null) {
            DlnaLogger.log("d", "stopUpnpService removeListener");
            upnpService.get().getRegistry().removeAllRemoteDevices();
            upnpService.get().getRegistry().removeAllLocalDevices();
            upnpService.getRegistry().removeListener(registryListener);
            upnpService.getConfiguration().shutdown();
            upnpService.get().shutdown();
        }
        // serviceBound is cleared before unbinding, so a second stop does not try to unbind again.
        if (application != null && this.serviceBound) {
            DlnaLogger.log("d", "stopUpnpService to unbindService");
            this.serviceBound = false;
            application.unbindService(serviceConnection);
        }

        if (callback != null) {
            callback = null;
        }
        // Clearing the singleton means the next getInstance builds a new manager, reading media
        // and binding the service again.
        if (instance != null) {
            instance = null;
        }
    }

    /***
     * 监听服务器的启动情况
     */
    public class DeviceListener extends DefaultRegistryListener {

        /**
         * Adds the entry only when no equal entry is present, so repeated announcements leave a
         * single entry.
         */
        public void addServer(DeviceEntry mediaServerDisplay) {
            if (!servers.contains(mediaServerDisplay)) {
                servers.add(mediaServerDisplay);
            }
        }

        public void localDeviceAdded(Registry registry, LocalDevice device) {
            DlnaLogger.log("d", "localDeviceAdded:" + device.toString() + device.getType().getType());
            DeviceEntry dmrDisplay = new DeviceEntry(device, device.getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());
            if (dmrDisplay != null) {
                DlnaLogger.log("d", "localDeviceAdded = " + dmrDisplay.toString());
                this.addServer(dmrDisplay);
            }
        }

        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            DlnaLogger.log("d", "localDeviceRemoved:" + device.toString() + device.getType().getType());
            // Removal depends on DeviceEntry equality between this two-argument entry and the one
            // stored when the device was added.
            DeviceEntry dmrDisplay = new DeviceEntry(device, device.getDisplayString());
            servers.remove(dmrDisplay);
        }

        /**
         * A MediaServer goes into servers. A MediaRenderer is reported to rendererListener and
         * added to renderers if it is not already there.
         */
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            DlnaLogger.log("d", "remoteDeviceAdded:" + device.toString());
            if ("schemas-upnp-org".equals(device.getType().getNamespace()) && "MediaServer".equals(device.getType().getType())) {
                DeviceEntry mediaServerDisplay = new DeviceEntry(device, device.getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());
                if (mediaServerDisplay != null) {
                    DlnaLogger.log("d", "MediaServer = " + mediaServerDisplay);
                    this.addServer(mediaServerDisplay);
                }
            }

            if ("schemas-upnp-org".equals(device.getType().getNamespace()) && "MediaRenderer".equals(device.getType().getType())) {
                DeviceEntry dmrDisplay = new DeviceEntry(device, device.getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());

                if (dmrDisplay != null) {
                    DlnaLogger.log("d", "MediaRenderer = " + dmrDisplay);
                    if (rendererListener != null) {
                        rendererListener.onRendererAdded(dmrDisplay);
                    }
                    if (!renderers.contains(dmrDisplay)) {
                        renderers.add(dmrDisplay);
                    }

                    // 没有选中的渲染器时，按名称自动选中
                    if (rendererName != null && !TextUtils.isEmpty(rendererName) && getRenderer() == null) {
                        for (DeviceEntry render : renderers) {
                            if (rendererName.equals(render.toString())) {
                                setRenderer(render);
                                return;
                            }
                        }
                    }
                }

            }
        }

        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
            DlnaLogger.log("d", "remoteDeviceDiscoveryFailed:" + device.toString() + device.getType().getType());
        }

        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            DlnaLogger.log("d", "remoteDeviceDiscoveryStarted:" + device.toString() + device.getType().getType());
        }

        /**
         * The device is removed from servers whatever its type. MediaRenderers are also reported
         * to rendererListener and removed from renderers.
         */
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            DeviceEntry mediaServerDisplay = new DeviceEntry(device, device.getDisplayString());
            DlnaLogger.log("d", "remoteDeviceRemoved:" + device + device.getType().getType());
            servers.remove(mediaServerDisplay);
            if ("schemas-upnp-org".equals(device.getType().getNamespace()) && "MediaRenderer".equals(device.getType().getType())) {
                DeviceEntry dmrDisplay = new DeviceEntry(device, device.getDetails().getFriendlyName(), device.getDisplayString(), "(REMOTE) " + device.getType().getDisplayString());

                DlnaLogger.log("d", "remoteDeviceRemoved  dmrDisplay:" + dmrDisplay);
                if (dmrDisplay != null) {
                    if (rendererListener != null) {
                        rendererListener.onRendererRemoved(dmrDisplay);
                    }
                    renderers.remove(dmrDisplay);
                }
            }
        }
    }

    /**
     * onError receives a failure from setting up the local server in onServiceConnected;
     * onDisconnected is called when the service binding drops.
     */
    public interface ServiceCallback {
        void onError(Exception e);

        void onDisconnected();
    }
}
