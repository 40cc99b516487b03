/*
 * Base activity that sets up the status bar, EventBus registration and NFC tag reading, plus a
 * shared loading popup and fragment stack for subclasses. onResume turns on NFC foreground
 * dispatch so that scanned tags come back to this activity through onNewIntent. readFromNFC then
 * parses the tag's first NDEF record into an NfcInfo and either shows a toast or posts EventBus
 * events and calls the onDisconnect hook. Subclasses supply the fragment container id used by
 * addFragment and may override onDisconnect.
 */
package com.talrarex.client.base;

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
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.LogUtils;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.talrarex.client.R;
import com.talrarex.client.constant.Constant;
import com.talrarex.client.entity.NfcInfo;
import com.talrarex.client.utils.UiHelper;
import com.talrarex.client.utils.WifiUtils;
import com.talrarex.client.view.toast.ToastCustom;

import java.io.IOException;

import org.simple.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Public and non-final, so a subclass can replace it for its own log output.
     */
    public String TAG = BaseActivity.class.getSimpleName();
    /**
     * Null on devices without NFC; the null checks in onResume and onPause then skip dispatch
     * setup.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Holds at most one popup; it is cleared after dismissal.
     */
    protected LoadingPopupView mLoadingPopup = null;

    /**
     * Id of the view that addFragment replaces with each new fragment.
     */
    protected abstract int getFragmentContentId();

    private void readFromNFC(Ndef ndef) {
        try {
            ndef.connect();
            NdefMessage ndefMessage = ndef.getNdefMessage();
            if (ndefMessage != null) {
                // Only the first record of the message is read; any others are ignored.
                NdefRecord record = ndefMessage.getRecords()[0];
                // An empty record (as on a blank tag) holds no link and is skipped.
                if (record != null && record.getPayload().length > 0) {
                    byte[] payload = record.getPayload();
                    NfcInfo nfcInfo = new NfcInfo();
                    // The first payload byte is dropped, and the rest is decoded with the platform
                    // default charset.
                    String text = new String(payload, 1, payload.length - 1);
                    LogUtils.d(TAG, "read readFromNFC");
                    // Turn the tag's custom-scheme link into a URL so its query can be parsed
                    Uri uri = Uri.parse(text.replace("airgocast://", "https://cast.example?"));
                    // Missing query parameters come back as null and are stored as null in the
                    // NfcInfo.
                    String networkType = uri.getQueryParameter("networkType");
                    String pinCode = uri.getQueryParameter("pinCode");
                    String ssid = uri.getQueryParameter("ssid");
                    String deviceName = uri.getQueryParameter("deviceName");
                    String password = uri.getQueryParameter("password");
                    String ipGroup = uri.getQueryParameter("ipGroup");
                    nfcInfo.setSsid(ssid);
                    nfcInfo.setNetworkType(networkType);
                    nfcInfo.setPassword(password);
                    nfcInfo.setPinCode(pinCode);
                    nfcInfo.setDeviceName(deviceName);
                    nfcInfo.setIpGroup(ipGroup);
                    // Same receiver on the current Wi-Fi while a session is active
                    if (TextUtils.equals(deviceName, Constant.RECEIVER_DEVICES_NAME) && TextUtils.equals(ssid, WifiUtils.getWifiSsid(this)) && !TextUtils.isEmpty(Constant.ssrc)) {
                        ToastCustom.showToast(this, getString(R.string.local_transfer_passive));
                    } else {
                        // The clear-activities event is posted before the new NfcInfo. The
                        // onDisconnect hook runs last and does nothing unless a subclass overrides
                        // it.
                        EventBus.getDefault().post("", "clearAllActivity");
                        EventBus.getDefault().post(nfcInfo, "setNfcInfo");
                        onDisconnect();
                    }
                    LogUtils.d(TAG, "read readFromNFC: " + deviceName);
                }
            }
            // An IOException or FormatException from connecting or reading is caught and only
            // printed.
            ndef.close();
        } catch (IOException | FormatException e) {
            e.printStackTrace();
        }
    }

    protected void hideSystemLoadingPopup() {
        BasePopupView basePopupView = this.mLoadingPopup;
        if (basePopupView != null) {
            // Clearing the field after dismissal makes a repeated call do nothing.
            basePopupView.dismiss();
            this.mLoadingPopup = null;
        }
    }

    protected void removeFragment() {
        // With more than one entry on the back stack, the top one is popped; otherwise the
        // activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UiHelper.setTranslucentStatusBar(this, 0);
        UiHelper.setLightStatusBar(this, true);
        // Registered for the activity's whole lifetime; onDestroy unregisters it so the bus no
        // longer holds this activity.
        EventBus.getDefault().register(this);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    protected void addFragment(BaseFragment baseFragment) {
        if (baseFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Every fragment uses the same tag and back-stack name, the simple name of
            // BaseFragment itself, so entries cannot be told apart by name.
            transaction.replace(getFragmentContentId(), baseFragment, BaseFragment.class.getSimpleName());
            // Each addition is pushed onto the back stack, which removeFragment counts.
            transaction.addToBackStack(BaseFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    protected void onDisconnect() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This extra holds the scanned Tag on NFC intents; other intents have none and are
        // skipped.
        Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
        Log.d(this.TAG, "onNewIntent: " + intent.getAction());
        // Ndef.get gives null for a tag without NDEF support; such a tag is ignored.
        Ndef ndef = tag != null ? Ndef.get(tag) : null;
        if (ndef != null) {
            readFromNFC(ndef);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground,
            // which is why it happens in onPause.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter tagFilter = new IntentFilter("android.nfc.action.TAG_DISCOVERED");
        IntentFilter ndefFilter = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
        // All three NFC discovery actions are matched, so any kind of scanned tag is routed here.
        IntentFilter[] filters = {new IntentFilter("android.nfc.action.TECH_DISCOVERED"), tagFilter, ndefFilter};
        // SINGLE_TOP makes the tag intent reach this running instance through onNewIntent instead
        // of starting a new copy.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
        }
    }

    protected void showSystemLoadingDialog(String text) {
        // Any popup already shown is dismissed first, so only one is tracked.
        hideSystemLoadingPopup();
        com.lxj.xpopup.XPopup.Builder builder = new com.lxj.xpopup.XPopup.Builder(this);
        builder.hasBlurBg(true);
        builder.isDestroyOnDismiss(true);
        // Outside touches do not close it; the back key does, and the callback below then also
        // finishes the activity.
        builder.dismissOnTouchOutside(Boolean.FALSE);
        builder.dismissOnBackPressed(Boolean.TRUE);
        builder.setPopupCallback(new com.lxj.xpopup.interfaces.SimpleCallback() {
            @Override
            public boolean onBackPressed(BasePopupView basePopupView) {
                // Back dismisses the popup and finishes the whole activity, not just the dialog.
                basePopupView.dismiss();
                BaseActivity.this.finish();
                return super.onBackPressed(basePopupView);
            }
        });
        builder.isViewMode(true);
        this.mLoadingPopup = (LoadingPopupView) builder.asLoading(text).show();
    }
}
