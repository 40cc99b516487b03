/*
 * Static lists of photo, video, audio and selected DLNA items shared across the process, with a
 * current index per media type where -1 means none is chosen.
 */
package app.dlna;

import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

public class MediaSelection {
    public static ArrayList<DlnaItem> photoItems = new ArrayList<>();
    public static ArrayList<DlnaItem> selectedItems = new ArrayList<>();
    public static ArrayList<DlnaItem> videoItems = new ArrayList<>();
    public static ArrayList<DlnaItem> audioItems = new ArrayList<>();
    public static int photoIndex = -1;
    public static int videoIndex = -1;
    public static int audioIndex = -1;
}
