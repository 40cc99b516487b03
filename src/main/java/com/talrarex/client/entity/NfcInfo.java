/*
 * Groups six string fields for a connection (PIN code, SSID, password, IP group, device name and
 * network type) as a mutable bean whose fields all start null and are filled through setters.
 */
package com.talrarex.client.entity;

public class NfcInfo {
    /**
     * No setter validates or trims its input, so empty or null values are stored as given.
     */
    private String pinCode;
    private String ssid;
    private String password;
    private String ipGroup;
    private String deviceName;
    private String networkType;

    public String getDeviceName() {
        return deviceName;
    }

    public String getIpGroup() {
        return ipGroup;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getPassword() {
        return password;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setIpGroup(String ipGroup) {
        this.ipGroup = ipGroup;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order; a field never set appears as the text null,
        // because string concatenation turns a null reference into "null".
        return "NfcInfo{" +
                "pinCode='" + pinCode + '\'' +
                ", ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", ipGroup='" + ipGroup + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", networkType='" + networkType + '\'' +
                '}';
    }
}
