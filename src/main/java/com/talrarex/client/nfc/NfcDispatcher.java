/*
 * Prepares the values an activity needs for NFC foreground dispatch and stores them in static
 * fields shared by every caller. The constructor gets the device adapter, opens NFC settings when
 * the adapter exists but is off, then builds a single-top pending intent that reopens the same
 * activity class, plus the intent filters. Each new instance overwrites the values left by the
 * previous one.
 */
package com.talrarex.client.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;

public class NfcDispatcher {
    public static NfcAdapter nfcAdapter;
    public static PendingIntent pendingIntent;
    public static IntentFilter[] intentFilters;
    public static String[][] techLists;


    public NfcDispatcher(Activity activity){
        // 1 得到nfc适配器
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            nfcAdapter = null;
        } else {
            if (!nfcAdapter.isEnabled()) {
                // 若未打开NFC则启动NFC设置界面
                activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        }

        // 2 得到pendingIntent
        pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity,
                activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // 3 得到IntentFilter
        IntentFilter discovery = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        // Setup an intent filter for all MIME based dispatches
        try {
            discovery.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        // Together the two filters match NDEF tags of any MIME type and any discovered tag;
        // techLists stays null, so no technology filter applies.
        intentFilters = new IntentFilter[]{discovery, tag};
        // No tech list filtering
        techLists = null;
    }

}
