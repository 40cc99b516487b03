/*
 * Registers this activity for NFC foreground dispatch while it is visible and reads the first
 * record of the first NDEF message it receives. onCreate builds the shared NfcDispatcher state,
 * onResume hands it to the adapter and onPause withdraws it, so tag intents arrive through
 * onNewIntent.
 */
package com.talrarex.client.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.talrarex.client.base.BaseActivity;

import java.io.UnsupportedEncodingException;

public class NFCActivity extends BaseActivity {


    @Override
    protected int getFragmentContentId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept; its constructor fills the static NfcDispatcher fields that
        // onResume and onPause read.
        new NfcDispatcher(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {

            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord ndefRecord = msg.getRecords()[0];
            if(ndefRecord !=null){
                try {
                    // Decodes the payload bytes as UTF-8; the catch runs only if the platform
                    // lacks that charset.
                    String nfcData = new String(ndefRecord.getPayload(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (NfcDispatcher.nfcAdapter != null) {
            NfcDispatcher.nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (NfcDispatcher.nfcAdapter != null) {
            NfcDispatcher.nfcAdapter.enableForegroundDispatch(this, NfcDispatcher.pendingIntent, NfcDispatcher.intentFilters, NfcDispatcher.techLists);
        }
    }

}
