/*
 * Robolectric tests for share codes. The first asserts the results of b.isShareCode on a set of
 * strings. The next two fix the Wi-Fi address and check IpCodec's three decoders on good and
 * malformed codes, and the last swaps in a WifiManager shadow to check the SSID fallback.
 */
package com.talrarex.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.constraintlayout.motion.widget.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.List;

/**
 * A typed share code is first checked by b.H0, then decoded by IpCodec against this phone's Wi-Fi
 * address (192.168.x.x here); all three forms below name 192.168.1.100.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCodeTest {

    /**
     * Sets a WifiInfo with this address as the shadow WifiManager's connection info, so code
     * reading the phone's Wi-Fi address sees ip; call it before any decoding.
     */
    private void setWifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void shareCodeCheckAcceptsTheThreeFormsAndNotAddresses() {
        // The true cases are eight digits, six digits and eight letters. The false ones are a
        // dotted address, seven digits, letters mixed with digits and the empty string.
        assertTrue(b.isShareCode("20024125"));
        assertTrue(b.isShareCode("999643"));
        assertTrue(b.isShareCode("BKCNYFNA"));
        assertFalse(b.isShareCode("192.168.1.100"));
        assertFalse(b.isShareCode("1234567"));
        assertFalse(b.isShareCode("ABC12345"));
        assertFalse(b.isShareCode(""));
    }

    @Test
    public void eachCodeFormDecodesToTheReceiverAddress() throws Exception {
        setWifiAddress("192.168.5.7");
        // key = 20 ^ 13 = 25; 024 ^ 25 = 1, 125 ^ 25 = 100
        assertEquals("192.168.1.100", IpCodec.decodeIp("20024125"));
        // 999999 - 999643 = 356 = 1 * 256 + 100, and the same modulo 65536
        assertEquals("192.168.1.100", IpCodec.decodeSixDigitIp("999643"));
        // 999999 - 016603 = 983396 = 15 * 65536 + 356, which is the same 356 as above.
        assertEquals("192.168.1.100", IpCodec.decodeSixDigitIp("016603"));
        // base 25 over 'A'..'Y', first letter lowest; carries all four octets
        assertEquals("192.168.1.100", IpCodec.decodeLetterIp("BKCNYFNA"));
    }

    @Test
    public void badCodesGiveNoAddress() throws Exception {
        setWifiAddress("192.168.5.7");
        // Each code is one character short or holds a character outside its form, and each must
        // give an empty string rather than throw.
        assertEquals("", IpCodec.decodeIp("2002412"));
        assertEquals("", IpCodec.decodeIp("2002412A"));
        assertEquals("", IpCodec.decodeSixDigitIp("99964"));
        assertEquals("", IpCodec.decodeSixDigitIp("99964X"));
        assertEquals("", IpCodec.decodeLetterIp("BKCNYFN"));
    }

    /** Wi-Fi turned off: the platform lists no configured networks (null). */
    @Implements(WifiManager.class)
    public static class WifiOffManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return null;
        }
    }

    /**
     * The Config annotation applies WifiOffManager to this test only; the other tests keep
     * Robolectric's default shadow.
     */
    @Test
    @Config(shadows = WifiOffManager.class)
    public void ssidWithWifiOffIsUnknown() {
        // The expected text is the platform's WifiManager.UNKNOWN_SSID value.
        assertEquals("<unknown ssid>", WifiUtils.getWifiSsid(RuntimeEnvironment.getApplication()));
    }
}
