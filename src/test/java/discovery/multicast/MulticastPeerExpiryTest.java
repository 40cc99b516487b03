/*
 * Unit tests for MulticastPeer that reach into its package-visible state. One seeds the lastSeen
 * map with back-dated timestamps and calls pruneExpired directly. The other starts a real peer,
 * stops it at once, and then inspects its socket and running flag.
 */
package discovery.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import discovery.listener.DiscoveryListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * A server silent for over 40 s makes the peer probe again; after 60 s it is reported removed.
 */
public class MulticastPeerExpiryTest {

    @Test
    public void silentServersTriggerProbeThenRemoval() {
        final List<String> removed = new ArrayList<>();
        MulticastPeer peer = new MulticastPeer("224.0.0.251", 0, "svc", new DiscoveryListener() {
            public void onStarted() { }
            public void onStopped() { }
            public void onServerRemoved(String ip) { removed.add(ip); }
            public void onServerFound(String ip, String name, String type) { }
            public void onError(int code) { }
        });
        long now = System.currentTimeMillis();
        peer.lastSeen.put("10.0.0.1", now - 10000);
        // 10 s of silence is under both limits, so nothing is due and the call returns false.
        assertFalse(MulticastPeer.pruneExpired(peer));

        peer.lastSeen.put("10.0.0.2", now - 45000);
        // 45 s passes the 40 s probe limit but not the 60 s removal limit.
        assertTrue(MulticastPeer.pruneExpired(peer));
        assertTrue(removed.isEmpty());

        peer.lastSeen.put("10.0.0.3", now - 61000);
        assertTrue(MulticastPeer.pruneExpired(peer));
        assertEquals(List.of("10.0.0.3"), removed);
        // Only the 61 s entry is dropped; the 10 s and 45 s entries remain.
        assertEquals(2, peer.lastSeen.size());
    }

    /** A stop that comes before the setup thread has opened the socket still closes it. */
    @Test
    public void stopRightAfterStartLeavesNoSocketOpen() throws Exception {
        final List<String> events = new ArrayList<>();
        MulticastPeer peer = new MulticastPeer(System.getProperty("discovery.group", "224.0.0.251"), 0, "svc",
                new DiscoveryListener() {
            public void onStarted() { events.add("started"); }
            public void onStopped() { events.add("stopped"); }
            public void onServerRemoved(String ip) { }
            public void onServerFound(String ip, String name, String type) { }
            public void onError(int code) { events.add("error " + code); }
        });
        peer.start();
        peer.stop();
        // The one-second wait lets the setup thread run to its end before the socket and flags are
        // checked.
        Thread.sleep(1000);
        assertTrue(peer.socket == null || peer.socket.isClosed());
        assertFalse(peer.running);
        assertFalse(events.contains("started"));
    }
}
