package com.talrarex.client.utils.net;

/**
 * The kind of the active network; callers go by ordinal (1 = Wi-Fi).
 */
public enum NetworkType {
    NETWORK_ETHERNET,
    NETWORK_WIFI,
    NETWORK_5G,
    NETWORK_4G,
    NETWORK_3G,
    NETWORK_2G,
    NETWORK_UNKNOWN,
    NETWORK_NO
}
