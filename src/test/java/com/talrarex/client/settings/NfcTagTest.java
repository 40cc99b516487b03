/*
 * Writes a pairing link to an NFC tag through NfcScanActivity and reads it back through a second
 * activity. FakeTag's INfcTag is a dynamic proxy that keeps whatever ndefWrite receives and
 * returns it from ndefRead. The reading side posts an NfcInfo on EventBus under "setNfcInfo",
 * which the test stores in read while it is registered. Further tests check that tags without a
 * usable link publish nothing, and that a failed write shows the error view with a working retry.
 */
package com.talrarex.client.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.talrarex.client.R;
import com.talrarex.client.activity.NfcScanActivity;
import com.talrarex.client.base.BaseActivity;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.NfcInfo;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@RunWith(RobolectricTestRunner.class)
public class NfcTagTest {

    /** A writable NDEF tag; the device side answers with errorCode for every write. */
    private static final class FakeTag {
        /**
         * The last message passed to ndefWrite, and the one ndefRead returns. A test can preset it
         * to give the tag prior content.
         */
        NdefMessage written;
        Tag tag;

        FakeTag(int errorCode) {
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                    new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                        // Calls are routed by method name. ndefWrite keeps args[1] as the message
                        // and returns the configured error code.
                        switch (method.getName()) {
                            case "ndefWrite":
                                written = (NdefMessage) args[1];
                                return errorCode;
                            case "ndefRead":
                                return written;
                            case "isNdef":
                            case "isPresent":
                            case "isTagUpToDate":
                                return true;
                            default:
                                Class<?> type = method.getReturnType();
                                // Other calls get a neutral default: 0 for int, false for boolean,
                                // null otherwise. Returning null from a proxy for a primitive
                                // return type would throw a NullPointerException.
                                return type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
                        }
                    });
            Bundle extras = new Bundle();
            // These extras describe a writable type 2 NDEF tag holding up to 512 bytes. The single
            // extras bundle pairs with the single NDEF technology entry.
            extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
            extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
            extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1, 0, service);
            // Robolectric's connect() only flags the technology object, so the tag side is set here
            tag.setConnectedTechnology(TagTechnology.NDEF);
        }

        Intent intent() {
            return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        }
    }

    private ActivityController<NfcScanActivity> start() {
        // The name and SSID contain a space, an ampersand, a hash and quotes, so the written URI
        // exercises percent-encoding.
        Constant.shareCode = "12345678";
        Constant.RECEIVER_DEVICES_NAME = "Room A&B";
        Constant.SSID = "\"Lab #1\"";
        Constant.serverip = "127.0.0.1";
        return Robolectric.buildActivity(NfcScanActivity.class).setup();
    }

    @Test
    public void writesTheConnectionAsUriRecord() {
        ActivityController<NfcScanActivity> controller = start();
        FakeTag tag = new FakeTag(0);
        controller.newIntent(tag.intent());

        NdefRecord record = tag.written.getRecords()[0];
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
        assertArrayEquals(NdefRecord.RTD_URI, record.getType());
        byte[] payload = record.getPayload();
        // The first payload byte of a URI record is the prefix code. 0 means no abbreviation, so
        // the remaining bytes are the whole URI.
        assertEquals(0, payload[0]);
        String uri = new String(Arrays.copyOfRange(payload, 1, payload.length), StandardCharsets.UTF_8);
        // Space becomes %20, & becomes %26, a double quote becomes %22 and # becomes %23. The
        // empty password stays as "password=" with nothing after it.
        assertEquals("airgocast://pinCode=12345678&deviceName=Room%20A%26B&networkType=1&ssid=%22Lab%20%231%22"
                + "&password=&ipGroup=127.0.0.1", uri);
        NfcScanActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_success).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_scan).getVisibility());

        // another screen reads the same tag back with every value intact
        Constant.RECEIVER_DEVICES_NAME = "";
        EventBus.getDefault().register(this);
        try {
            // ReaderActivity adds nothing beyond BaseActivity, so reading the tag and posting
            // NfcInfo come from BaseActivity's intent handling.
            Robolectric.buildActivity(ReaderActivity.class).setup().newIntent(tag.intent());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals("12345678", read.getPinCode());
        assertEquals("Room A&B", read.getDeviceName());
        assertEquals("\"Lab #1\"", read.getSsid());
        assertEquals("127.0.0.1", read.getIpGroup());
    }

    /**
     * Null until a "setNfcInfo" event arrives, which tagsWithoutALinkAreIgnored relies on.
     */
    private NfcInfo read;

    @Subscriber(tag = "setNfcInfo")
    public void setNfcInfo(NfcInfo info) {
        read = info;
    }

    public static class ReaderActivity extends BaseActivity {
        @Override
        protected int getFragmentContentId() {
            return 0;
        }
    }

    /** A tag without NDEF support and a blank tag (one empty record) are read as no link, without a crash. */
    @Test
    public void tagsWithoutALinkAreIgnored() {
        // This tag offers only NFC-A, with no NDEF technology and a null service.
        Tag plain = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 1, 0, null);
        FakeTag blank = new FakeTag(0);
        // A single TNF_EMPTY record is the content of a blank tag.
        blank.written = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
        EventBus.getDefault().register(this);
        try {
            ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class).setup();
            reader.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, plain));
            reader.newIntent(blank.intent());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Still null means neither the non-NDEF tag nor the blank one produced an event.
        assertNull(read);
    }

    @Test
    public void failedWriteShowsErrorAndRetryGoesBackToScan() {
        ActivityController<NfcScanActivity> controller = start();
        // -1 = the tag reports an I/O error
        controller.newIntent(new FakeTag(-1).intent());
        NfcScanActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        // Retry must hide the error view and return to the scan view.
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_scan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_error).getVisibility());
    }
}
