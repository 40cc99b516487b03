/*
 * Carries one upload file's details between components as a Parcelable: the four fields are
 * written to a Parcel in a fixed order and read back through CREATOR into the protected
 * constructor, so both sides must keep that order.
 */
package com.talrarex.client.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A local file offered for upload: name, size in bytes, absolute path and suffix (without the dot).
 * Handed to FileUploadActivity as the "fileInfo" extra.
 */
public class FileInfo implements Parcelable {

    private String fileName;
    private long fileSize;
    private String filePath;
    private String extendName;

    public FileInfo(String fileName, long fileSize, String filePath, String extendName) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.extendName = extendName;
    }

    /**
     * Reads in the same order writeToParcel writes (name, size, path, suffix); reordering either
     * side would shift every field into the wrong slot.
     */
    protected FileInfo(Parcel in) {
        this(in.readString(), in.readLong(), in.readString(), in.readString());
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getExtendName() {
        return extendName;
    }

    /**
     * False when the path is null, missing or names a directory, so a stale entry can be caught
     * before an upload starts.
     */
    public boolean isFile() {
        return filePath != null && new File(filePath).isFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeLong(fileSize);
        dest.writeString(filePath);
        dest.writeString(extendName);
    }

    /**
     * Parcelable needs this so the extra can be rebuilt on the receiving side.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
