package app.dlna;

import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;

/**
 * Static shared state; every caller reads and changes the same lists.
 */
public class MediaSelection {
    public static ArrayList<DlnaItem> items = new ArrayList<>();
    public static ArrayList<DlnaItem> selectedItems = new ArrayList<>();
    public static ArrayList<DlnaItem> pendingItems = new ArrayList<>();
    public static ArrayList<DlnaItem> removedItems = new ArrayList<>();
    /**
     * -1 marks an index that is not set.
     */
    public static int firstIndex = -1;
    public static int secondIndex = -1;
    public static int thirdIndex = -1;
}
