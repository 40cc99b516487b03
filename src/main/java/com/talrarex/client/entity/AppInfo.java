/*
 * Holds one app's name, icon string, package name and numeric icon id as a plain mutable value
 * with getters and setters; the three-argument constructor leaves iconId at its default of 0.
 */
package com.talrarex.client.entity;

public class AppInfo {
    private String name;
    private String icon;
    private String packageName;
    private int iconId;

    /**
     * Because iconId stays 0 here, getIconId cannot tell an object built this way from one given
     * an explicit 0.
     */
    public AppInfo(String name, String icon, String packageName) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;

    }

    public AppInfo(String name, String icon, String packageName, int iconId) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;
        this.iconId = iconId;
    }

    public String getIcon() {
        return icon;
    }

    public int getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // Prints name, icon and packageName only; iconId is left out of the text.
        return "sAppInfo{" +
                "name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
