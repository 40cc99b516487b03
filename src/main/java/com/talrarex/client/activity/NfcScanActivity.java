/*
 * While in the foreground, this screen claims NFC tag intents and writes one URI record to any
 * NDEF-capable tag. The record carries the pin code, device name, SSID and server IP held in
 * Constant. onResume enables foreground dispatch with a single-top PendingIntent so tags reach
 * onNewIntent on this instance, and onPause turns dispatch off again. Each write swaps the scan
 * layout for the success or error layout. Retry only switches the layouts back, so the next tag
 * tap simply writes again.
 */
package com.talrarex.client.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.LogUtils;
import com.talrarex.client.R;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.NfcInfo;

import java.io.IOException;
import java.nio.charset.Charset;

public class NfcScanActivity extends BaseActivity implements View.OnClickListener {
    public String tag = NfcScanActivity.class.getSimpleName();
    private NfcAdapter nfcAdapter;
    private ConstraintLayout scanLayout;
    private ConstraintLayout successLayout;
    private ConstraintLayout errorLayout;

    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_scan);
        // This is null on devices without NFC, which is why onPause and onResume check it before
        // use.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        LogUtils.d(tag, "mNfcAdapter is "+nfcAdapter);
        findViewById(R.id.ll_back).setOnClickListener(this);
        scanLayout = findViewById(R.id.layout_scan);
        successLayout = findViewById(R.id.layout_success);
        errorLayout = findViewById(R.id.layout_error);
        findViewById(R.id.btn_retry).setOnClickListener(this);
        findViewById(R.id.btn_finish).setOnClickListener(this);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The base class receives an empty Intent, while the tag is read from the original intent
        // argument.
        Intent emptyIntent = new Intent();
        super.onNewIntent(emptyIntent);
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Handle the discovered tag here
        Log.d(tag, "onNewIntent: " + intent.getAction());

        // With no tag extra nothing happens, and the scan layout stays visible.
        if (null != nfcTag) {
            Ndef ndef = Ndef.get(nfcTag);
            NfcInfo info = new NfcInfo();
            info.setIpGroup(Constant.serverip);
            info.setPinCode(Constant.shareCode);
            info.setSsid(Constant.SSID);

            // Values are URL-encoded so readers parse them back intact. The password is always
            // empty and networkType is always 1. Constant.SSID is whatever ScanCodeActivity last
            // stored, quotes included.
            String uriString = "airgocast://pinCode=" + Uri.encode(Constant.shareCode) + "&deviceName=" + Uri.encode(Constant.RECEIVER_DEVICES_NAME) + "&networkType=1&ssid=" + Uri.encode(Constant.SSID) + "&password=&ipGroup=" + Uri.encode(Constant.serverip);
            // Tags without NDEF support are ignored without any change to the layouts.
            if (ndef != null) {
                try {
                    ndef.connect();
                    Log.d(tag, "writeFromNFC: " + uriString);
                    //设置规范
                    short tnf = NdefRecord.TNF_WELL_KNOWN;
                    //设置路由
                    byte[] type = NdefRecord.RTD_URI;
                    // The record carries an empty id.
                    byte[] id = new byte[0];
                    byte[] payload = uriString.getBytes(Charset.forName("UTF-8"));
                    byte[] data = new byte[1 + payload.length];
                    // 使用System.arraycopy将payload拷贝到data数组中，偏移为1
                    System.arraycopy(payload, 0, data, 1, payload.length);
                    //新建NdefReacord
                    NdefRecord recordRelay = new NdefRecord(tnf, type, id, data);
                    //将数据写入tag
                    ndef.writeNdefMessage(new NdefMessage(recordRelay));
                    ndef.close();
                    scanLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                } catch (IOException | FormatException e) {
                    e.printStackTrace();
                    scanLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three filters are given: TECH, TAG and NDEF discovery. The tech list argument is null.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter filterNDEF = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                filter,
                filterNDEF};

        PendingIntent pendingIntent = getPendingIntent();
        if(nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this,   //前台模式需要在Resume时开启
                    pendingIntent,
                    intentFilters, null);
        }

    }

    private PendingIntent getPendingIntent() {
        // With single-top, a dispatched tag intent is delivered to onNewIntent of this running
        // instance instead of starting a new activity.
        Intent intent = new Intent(this, NfcScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    @Override
    public void onClick(View v) {
        // Back and finish both close the screen. Retry only returns from the error layout to the
        // scan layout.
        int id = v.getId();
        if(id == R.id.ll_back) {
            finish();
        } else if(id == R.id.btn_retry) {
            errorLayout.setVisibility(View.GONE);
            scanLayout.setVisibility(View.VISIBLE);
        } else if(id == R.id.btn_finish) {
            finish();
        }
    }
}
