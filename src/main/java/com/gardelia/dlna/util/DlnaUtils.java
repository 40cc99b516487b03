/*
 * Helpers used by the DLNA screens: a debug switch read by DlnaLogger, folder-name and size
 * formatting, a recursive scan of shared storage for document files, and turning a shared Uri into
 * a readable local file. getFiles walks the tree through collectDocuments and getSuffix.
 * getFileInfo first tries a direct path and falls back to copyToCache. Both build FileInfo records
 * from a File's name, length, absolute path and lower-case suffix.
 */
package com.gardelia.dlna.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.talrarex.client.entity.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the DLNA part.
 */
public class DlnaUtils {
    /**
     * Package-private and unsynchronized; DlnaLogger reads it on each call.
     */
    static boolean debug = false;

    public static void setDebug(boolean debug) {
        DlnaUtils.debug = debug;
    }

    /**
     * Name of the folder a file lies in, e.g. "Camera" for "/sdcard/DCIM/Camera/a.jpg".
     */
    public static String getFolderName(String path) {
        File parent = new File(path).getParentFile();
        // A path without a parent, such as a bare "a.jpg", gives an empty name.
        return parent == null ? "" : parent.getName();
    }

    /** Suffixes the document screen lists (FileAdapter has an icon for each). */
    private static final String[] DOCUMENT_SUFFIXES = {"pdf", "ppt", "pptx", "doc", "docx", "xls", "xlsx"};

    /**
     * The documents on the phone's shared storage, each with its absolute path. A fresh list on
     * every call.
     */
    public static List<FileInfo> getFiles(Context context) {
        List<FileInfo> files = new ArrayList<>();
        // The scan does its file I/O on the calling thread and covers the whole shared storage
        // tree.
        collectDocuments(Environment.getExternalStorageDirectory(), files);
        return files;
    }

    private static void collectDocuments(File dir, List<FileInfo> files) {
        File[] children = dir.listFiles();
        // listFiles gives null for a folder it cannot read, which ends only this branch, not the
        // whole scan.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden names are skipped, so hidden folders are never entered at all.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectDocuments(child, files);
            } else {
                // The suffix is lower-cased, so "Report.PDF" matches "pdf".
                String suffix = getSuffix(child.getName());
                for (String s : DOCUMENT_SUFFIXES) {
                    if (s.equals(suffix)) {
                        files.add(new FileInfo(child.getName(), child.length(), child.getAbsolutePath(), suffix));
                        break;
                    }
                }
            }
        }
    }

    private static String getSuffix(String name) {
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "a.tar.gz" gives "gz", and a name without a dot
        // matches no document suffix.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /** e.g. 512 -> "512 B", 1536 -> "1.50 KB", 3 MiB -> "3.00 MB". */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Bytes print as a whole number; the larger units use two decimals with DecimalFormat's
        // default rounding and the default locale's decimal separator.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + " KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + " MB";
        }
        // Everything from 1 GiB up is shown in GB; there is no larger unit.
        return df.format(size / (1024.0 * 1024 * 1024)) + " GB";
    }

    /**
     * The file a share hands in: a file Uri's own path, a media Uri's DATA path, or else a copy of
     * the stream in the app's cache. Null when it cannot be read.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        String name = null;
        // A file Uri is taken as it is, without a read check, so a missing file yields a FileInfo
        // of length 0.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            // A null projection asks for all columns; when the DATA column is absent or its path
            // cannot be read, the copy below is used.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (data >= 0) {
                        path = cursor.getString(data);
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display >= 0) {
                        name = cursor.getString(display);
                    }
                }
            } catch (Exception e) {
                // A failed query is only logged, leaving path null so the copy is tried.
                e.printStackTrace();
            }
            if (path == null || !new File(path).canRead()) {
                // The copy is named by DISPLAY_NAME when the provider gave one, else by the Uri's
                // last segment; when neither exists, nothing is copied and the method returns
                // null.
                path = copyToCache(context, uri, name != null ? name : uri.getLastPathSegment());
            }
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return new FileInfo(file.getName(), file.length(), file.getAbsolutePath(), getSuffix(file.getName()));
    }

    private static String copyToCache(Context context, Uri uri, String name) {
        if (name == null) {
            return null;
        }
        // Only the last element of the name is kept, so the copy always lands directly in the
        // cache folder; an existing file of that name is overwritten.
        File out = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; the loop also stops on a 0-byte read.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
