/*
 * Turns short numeric or letter codes back into IPv4 address strings. The two digit formats carry
 * only the last two octets. They take the first two octets from the device's own local IPv4
 * address, so they return an empty string when that address is unavailable. The letter format
 * encodes all four octets. Each decoder returns an empty string for input of the wrong length, and
 * the digit decoders also do so for non-digit input.
 */
package com.talrarex.client.utils;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpCodec {
    private static String getLocalIpPrefix(){
        InetAddress localInetAddress = IpAddressUtils.getLocalInetAddress();
        if (localInetAddress == null) {
            return "";
        }
        String localIp = localInetAddress.getHostAddress();
        if (TextUtils.isEmpty(localIp)) {
            return "";
        }
        String array[] = localIp.split("\\.");
        if (array.length == 4) {
            return array[0] + "." + array[1];
        }
        return "";
    }

    public static String decodeIp(String code) {
        if (code.length() != 8) {
            return "";
        }
        Pattern p = Pattern.compile("\\d{8}");
        Matcher m = p.matcher(code);
        boolean match = m.matches();
        if (!match) {
            return "";
        }
        try {
            // The first two digits are a key, and XOR with 13 gives the mask applied to both
            // three-digit groups. For 12010003 the mask is 1, so 010 and 003 decode to 11 and 2,
            // giving prefix.11.2.
            int keyDigits = Integer.parseInt(code.substring(0, 2));
            String thirdGroup = code.substring(2, 5);
            String fourthGroup = code.substring(5, 8);
            int k = 13 ^ keyDigits;
            int thirdOctet = Integer.parseInt(thirdGroup) ^ k;
            int fourthOctet = Integer.parseInt(fourthGroup) ^ k;
            String localIpPrefix = getLocalIpPrefix();
            if (TextUtils.isEmpty(localIpPrefix)) {
                return "";
            }
            return localIpPrefix + "." + thirdOctet + "." + fourthOctet;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decodeSixDigitIp(String code) {
        if(code.length() != 6){
            return "";
        }
        Pattern p = Pattern.compile("\\d{6}");
        Matcher m = p.matcher(code);
        boolean match = m.matches();
        if(!match){
            return "";
        }
        int ipNumber = Integer.parseInt(code);
        if(ipNumber < 0 || ipNumber > 999999){
            return code;
        }

        // Adds 65536 until the value passes 999999. After that, ipNumber - 65536 is the largest
        // number up to 999999 that is congruent to the code modulo 65536, so subtracting it from
        // 999999 gives 0..65535, the last two octets as one 16-bit value.
        while (ipNumber <= 999999){
            ipNumber += 65536;
        }
        int ipNumberNew = 999999 - (ipNumber - 65536);
        // For 000000 the loop ends at 1048576, giving 999999 - 983040 = 16959, high byte 66 and
        // low byte 63; 999999 decodes to 0.0.
        int thirdOctet = ipNumberNew >> 8;
        int fourthOctet = ipNumberNew & 0xff;

        String localIpPrefix = getLocalIpPrefix();
        if (TextUtils.isEmpty(localIpPrefix)) {
            return "";
        }
        String result = localIpPrefix + "." + thirdOctet + "." + fourthOctet;
        Log.i("IP", result);
        return result;
    }

    public static String decodeLetterIp(String code) {
        // Length is checked before filtering, so an 8-character code may lose characters below and
        // decode from fewer digits.
        boolean isLetterIp = !TextUtils.isEmpty(code) && code.toCharArray().length == 8;
        if (isLetterIp) {
            // keep only the letters 'A'..'Y', which serve as base-25 digits
            char[] chars = code.toCharArray();
            StringBuilder stringBuilder = new StringBuilder();
            for (char c : chars) {
                if (c >= 'A' && c < 'Z') {
                    stringBuilder.append(c);
                }
            }
            char[] digits = stringBuilder.toString().toCharArray();
            int digitCount = digits.length;
            int base = 'Z' - 'A';
            long sum = 0;
            // Walks from the end, so the first kept letter is the least significant digit:
            // BAAAAAAA sums to 1 and decodes to 0.0.0.1.
            for (int i = digitCount - 1; i >= 0; --i) {
                char temp = digits[i];
                sum = sum * base + (temp - 'A');
            }
            long value = Long.valueOf(Long.toUnsignedString(sum, 16), 16);
            long mask = 0xFF;
            StringBuilder ipAddress = new StringBuilder();
            int length = 4;

            // Takes the four low bytes, least significant first, and prepends each one, so only
            // the low 32 bits of the sum are used.
            for (int i=0;i<length;i++) {
                ipAddress.insert(0, (int)(value & mask));
                if (i < length - 1) {
                    ipAddress.insert(0, ".");
                }
                value /= 256;
            }
            LogUtils.d("d", "ip result is " + ipAddress.toString());
            return ipAddress.toString();
        }

        return "";
    }
}
