/*
 * Merges two service searches into one NsdManager.DiscoveryListener. One is the platform NSD
 * search for _airgo._tcp.; the other is a DiscoveryClient channel whose found and removed
 * callbacks become NsdServiceInfo objects with type AirGo and port 15353. Channel results are
 * remembered by location, so each is reported once until it is removed. resolveService hands
 * channel results straight back and sends all others to NsdManager. Callers get the object from
 * getInstance, call startDiscovery, resolve what it reports, and end with stopDiscovery, which
 * also clears the singleton.
 */
package com.talrarex.client.wifi;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import discovery.DiscoveryClient;
import discovery.listener.DiscoveryListener;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AirGoServiceDiscovery {
    private static final String NSD_SERVICE_PREFIX = "AirGo";

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile AirGoServiceDiscovery instance = null;

    private NsdManager nsdManager;
    private NsdServiceInfo serviceInfo;
    private NsdManager.DiscoveryListener discoveryListener;
    private DiscoveryClient discoveryChannel;
    /**
     * Maps each location reported by the channel to its friendly name. Each server is therefore
     * announced once, and onServerRemoved can recover its name.
     */
    private Map<String, String> discoveredServices;

    public AirGoServiceDiscovery(Application app) {
        nsdManager = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        discoveryChannel = new DiscoveryClient();
        discoveredServices = new ConcurrentHashMap<>();
    }

    /**
     * The application argument is used only on the first call. Later calls return the existing
     * object, whatever they pass.
     */
    public static AirGoServiceDiscovery getInstance(Application application) {
        if (instance == null) {
            synchronized (AirGoServiceDiscovery.class) {
                if (instance == null) {
                    instance = new AirGoServiceDiscovery(application);
                }
            }
        }
        return instance;
    }

    public void startDiscovery(NsdManager.DiscoveryListener listener) {
        // Only the first listener is kept and registered with NSD. Later calls keep it and skip
        // discoverServices, but they still restart the channel below.
        if (discoveryListener == null) {
            discoveryListener = listener;
            nsdManager.discoverServices("_airgo._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }

        if (discoveryChannel != null) {
            // Emptied before each channel start, so servers seen earlier are reported as found
            // again.
            discoveredServices.clear();
            discoveryChannel.start(NSD_SERVICE_PREFIX, new DiscoveryListener() {
                @Override
                public void onStarted() {
                    if (discoveryListener != null) {
                        discoveryListener.onDiscoveryStarted(NSD_SERVICE_PREFIX);
                    }
                }

                @Override
                public void onStopped() {
                    if (discoveryListener != null) {
                        discoveryListener.onDiscoveryStopped(NSD_SERVICE_PREFIX);
                    }
                }

                @Override
                public void onServerRemoved(String location) {
                    // Only locations announced earlier produce onServiceLost. The name is removed
                    // from the map before the info is built.
                    if (discoveryListener != null && discoveredServices.containsKey(location)) {
                        try {
                            String friendlyName = discoveredServices.remove(location);
                            NsdServiceInfo info = new NsdServiceInfo();
                            info.setServiceName(friendlyName);
                            info.setServiceType(NSD_SERVICE_PREFIX);
                            info.setHost(InetAddress.getByName(location));
                            // Port 15353 together with type AirGo is what resolveService later
                            // uses to recognise channel results.
                            info.setPort(15353);
                            discoveryListener.onServiceLost(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onServerFound(String location, String friendlyName, String deviceType) {
                    if (discoveryListener != null && !discoveredServices.containsKey(location)) {
                        try {
                            discoveredServices.put(location, friendlyName);
                            NsdServiceInfo info = new NsdServiceInfo();
                            info.setServiceName(friendlyName);
                            info.setServiceType(NSD_SERVICE_PREFIX);
                            // getByName can throw UnknownHostException, which the catch below
                            // prints instead of passing on.
                            info.setHost(InetAddress.getByName(location));
                            info.setPort(15353);
                            discoveryListener.onServiceFound(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int errorCode) {
                    if (discoveryListener != null) {
                        discoveryListener.onStartDiscoveryFailed(NSD_SERVICE_PREFIX, 1);
                    }
                }
            });
        }
    }

    public void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener resolveListener) {
        // Services found by the AirGo channel already carry host and port
        if (serviceInfo.getPort() == 15353 && NSD_SERVICE_PREFIX.equals(serviceInfo.getServiceType())) {
            resolveListener.onServiceResolved(serviceInfo);
        } else {
            // Anything else, including services from the NSD search, goes through the platform
            // resolver.
            nsdManager.resolveService(serviceInfo, resolveListener);
        }
    }

    public void stopDiscovery() {
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }

        if (serviceInfo != null) {
            serviceInfo = null;
        }

        // Dropping the manager and clearing the singleton means the next getInstance call builds a
        // new object.
        nsdManager = null;
        instance = null;

        if (discoveryChannel != null) {
            discoveryChannel.stop();
            discoveredServices.clear();
        }
    }
}
