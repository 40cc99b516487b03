/*
 * Reads device facts for the update check: free space at a path, the board MAC address by several
 * routes, and a fixed model name. HttpExecutor uses getModelName for its query and
 * getBoardMacAddress both for the query and for matching server MAC ranges. getBoardMacAddress
 * picks its route by SDK level, reading wlan0 either through a cat process or through the
 * NetworkInterface list, and both routes may return null.
 */
package com.talrarex.client.ota.parse;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.talrarex.client.XbhApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SystemExecutor {


    /**
     * Bytes free to the app, as block size times available blocks; 4096-byte blocks with 1000 free
     * give 4096000.
     */
    public long freeSize(String path) {
        StatFs statfs = new StatFs(path);
        // 获取block的SIZE
        long blocSize = statfs.getBlockSizeLong();
        // 空闲的Block的数量
        long availaBlock = statfs.getAvailableBlocksLong();
        // 返回字节大小
        return blocSize * availaBlock;
    }

    /**
     * 获取Mac地址，从节点获取
     */
    public static String getLocalMacAddress() {
        // Reads eth0 and falls back to wlan0 when eth0 yields nothing or has no node. Returns a
        // trimmed string, or "" rather than null.
        String strMac = null;
        // One read of up to 8192 bytes, enough for the short sysfs address file; an empty or
        // missing file leaves strMac null.
        try (FileInputStream fl = new FileInputStream("/sys/class/net/eth0/address")) {
            byte[] buffer = new byte[8192];
            int byteCount = fl.read(buffer);
            if (byteCount > 0) {
                strMac = new String(buffer, 0, byteCount, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (strMac == null || strMac.length() == 0) {
            try (FileInputStream wifi = new FileInputStream("/sys/class/net/wlan0/address")) {
                byte[] bufferWifi = new byte[8192];
                int byteCountWifi = wifi.read(bufferWifi);
                if (byteCountWifi > 0) {
                    strMac = new String(bufferWifi, 0, byteCountWifi, "utf-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(strMac==null||strMac.length() == 0||TextUtils.isEmpty(strMac.trim())){
            return "";
        }
        return strMac.trim();
    }




    /**
     * 通过读取wlan0节点获取MAC
     * @return
     */
    public static String getMacAddress(){
        // Runs cat in a separate process and returns the first output line trimmed, or null when
        // there is no output or an IOException.
        String macSerial = null;
        String str = "";
        try {
            Process process = Runtime.getRuntime().exec("cat" + " /sys/class/net/wlan0/address");

            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(reader);

            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }


    /**
     * 获取当前设备的MAC 地址
     * */
    public String getBoardMacAddress() {
        String macAddress = null;
        // Below Android N (API 24) the cat route is used, otherwise the interface list; either can
        // return null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            macAddress = getMacAddress();
        } else {
            macAddress = getMacMoreThanM(XbhApplication.getContext());
        }
        return macAddress;
    }

    /**
     * Returns "" for a null context, null when no connection info is available, and otherwise the
     * address upper-cased with English locale rules.
     */
    public static String getMacDefault(Context context) {
        String mac = "";
        if (context == null) {
            return mac;
        }

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            return null;
        }
        mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }


    /**
     * 遍历循环所有的网络接口，找到接口是 wlan0
     */
    private static String getMacMoreThanM(Context context) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0) {
                    continue;
                }

                StringBuilder macBuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X gives two upper-case hex digits per byte, showing a negative byte as
                    // its unsigned value, so (byte) 0xAB prints "AB".
                    macBuilder.append(String.format("%02X:", b));
                }

                if (macBuilder.length() > 0) {
                    // Drops the colon added after the last byte.
                    macBuilder.deleteCharAt(macBuilder.length() - 1);
                }
                String mac = macBuilder.toString();
                if (nif.getName().equals("wlan0")) {
                    return mac;

                }
            }
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * 获取型号名称
     */
    public String getModelName() {
        // A fixed non-empty string, so the empty-name check in requestUpdate never fails on it.
        return "airgocast_android_jaldeza";
    }


}
