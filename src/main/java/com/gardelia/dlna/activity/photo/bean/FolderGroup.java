package com.gardelia.dlna.activity.photo.bean;

import app.dlna.core.model.DlnaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One folder of the photo screen's category popup: its name and its images. Two groups with the
 * same name are the same folder.
 */
public class FolderGroup {
    private String name;
    private ArrayList<DlnaItem> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<DlnaItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DlnaItem> items) {
        this.items = items;
    }

    public void addItems(List<DlnaItem> more) {
        items.addAll(more);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FolderGroup && Objects.equals(name, ((FolderGroup) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
