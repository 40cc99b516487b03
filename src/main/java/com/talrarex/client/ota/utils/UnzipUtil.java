/*
 * Extracts the entries of a zip archive into a destination folder and returns true once every
 * entry has been handled without an exception. Entry names are listed by a ZipInputStream, while
 * the bytes of each file are read through a separate ZipFile opened on the same archive. Entries
 * under a __MACOSX/ folder, and entries whose canonical path leaves the destination, are skipped
 * without failing the run. Any exception stops extraction and returns false, and files written
 * before it stay in place.
 */
package com.talrarex.client.ota.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private static final String MAC_IGNORE = "__MACOSX/";

    //解压zip文件到指定路径，全部解压成功时返回 true
    public static boolean decompressFile(String destPath, String zipFilePath) {

        // An empty destination extracts nothing and reports it as false.
        if (TextUtils.isEmpty(destPath)) {
            return false;
        }

        try {
            InputStream inputStream;
            OutputStream outputStream;
            //建立压缩文件输入流
            File fileZip = new File(zipFilePath);
             //检查Zip文件是否存在
            if (!fileZip.exists()) {
                // A missing archive is reported as false, like a failed extraction.
                return false;
            }
            ZipFile zipFile = new ZipFile(fileZip);
            // The canonical form resolves .. segments and links once, so each entry's resolved
            // path can be compared against it.
            String destCanonicalPath = new File(destPath).getCanonicalPath();
            //创建ZipInputStream， 并且指定的zip的地址
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(fileZip));
            ZipEntry zipEntry;
            String szName = "";
            //循环读取压缩文件名
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                szName = zipEntry.getName();
                //解决mac下压缩出现外层多一个文件夹的问题，在此忽略解压该文件夹
                if (szName == null || !szName.contains("__MACOSX/")) {
                    File realFile = new File(destPath + File.separator + szName);
                    // An entry named ../x resolves above the destination, so it is skipped here
                    // instead of being written.
                    if (!isInsideDirectory(destCanonicalPath, realFile)) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        realFile.mkdirs();
                    } else {

                        //检查解压缩文件是否存在
                        if(realFile.getParentFile() != null && !realFile.getParentFile().exists()) {
                            realFile.getParentFile().mkdirs();
                        }

                        byte[] arrayOfByte = new byte[1024];
                        // FileOutputStream overwrites any existing file at the same path.
                        outputStream = new FileOutputStream(realFile);
                        inputStream = zipFile.getInputStream(zipEntry);
                        int len;
                        while ((len = inputStream.read(arrayOfByte)) != -1) {
                            outputStream.write(arrayOfByte, 0, len);
                        }
                        outputStream.close();
                        inputStream.close();
                    }
                }

            }

            zipInputStream.close();
            zipFile.close();


        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isInsideDirectory(String baseCanonicalPath, File file) throws IOException {
        String path = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /data/out2 from matching the base
        // /data/out; the equals test lets the base itself through.
        String prefix = baseCanonicalPath.endsWith(File.separator) ? baseCanonicalPath : baseCanonicalPath + File.separator;
        return path.equals(baseCanonicalPath) || path.startsWith(prefix);
    }


}
